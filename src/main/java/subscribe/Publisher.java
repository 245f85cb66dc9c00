/*
 * Identifies a publication point as a Channel, made of a channel name and an API name, plus a
 * matcher string naming the data being published. Publisher and Channel both base equals and
 * hashCode on all their data fields, so equal identities can serve as map keys. A Channel turns
 * into the text form channel#apiName through toString, and the one-string constructor rebuilds it
 * from that text.
 */
package subscribe;

import java.io.Serializable;
import java.util.Objects;

/**
 * Publisher发布了什么内容通过修改host中channel标识符和matcher里的数据覆盖
 */
public class Publisher implements Serializable {
    private static final long serialVersionUID = 7235351391595038877L;

    /**
     * Static default Channel shared by every caller; it is a public, non-final field.
     */
    public static Channel defaultHost = new Channel("CommonChannel","SubscribeService");

    public Channel host;

    public String matcher;


    /**
     * 消息发布者
     *
     * @param channel 频道标识
     * @param apiName 频道API名称
     * @param matcher 数据标识
     */
    public static Publisher create(String channel, String apiName, String matcher) {
        // Each call builds a new Channel, so the returned Publisher does not share its host with
        // any object the caller holds.
        Publisher publisher = new Publisher();
        publisher.host = new Channel(channel,apiName);
        publisher.matcher = matcher;
        return publisher;
    }

    /**
     * 消息发布者
     * @param channel 频道
     * @param matcher 数据标识
     */
    public static Publisher createFrom(Channel channel, String matcher){
        // Copies the two names into a new Channel through create instead of keeping the given
        // instance.
        return create(channel.channel,channel.apiName,matcher);
    }

    /**
     * 发布频道标识
     */
    public String getChannel() {
        return host.channel;
    }


    public String getHostDescription(){
        // Gives the channel#apiName form, which the Channel(String) constructor can parse back.
        return host.toString();
    }

    /**
     * 消息主题标识
     */
    public String getMatcher() {
        return matcher;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        Publisher publisher = (Publisher) o;
        // Two publishers are equal only when channel, API name and matcher all match; hashCode
        // below uses the same fields so the two stay consistent.
        return Objects.equals(host, publisher.host) &&
                Objects.equals(matcher, publisher.matcher);
    }

    @Override
    public int hashCode() {

        return Objects.hash(host, matcher);
    }

    @Override
    public String toString() {
        return "Publisher{" +
                "channel='" + host.channel + '\'' +
                ", apiName='" + host.apiName + '\'' +
                ", label='" + matcher + '\'' +
                '}';
    }

    public static class Channel implements Serializable{
        private static final long serialVersionUID = 5183711151852810011L;

        /**
         * Parses channel#apiName text: for CommonChannel#SubscribeService, channel becomes
         * CommonChannel and apiName becomes SubscribeService, and any segments after a second '#'
         * are ignored.
         */
        public Channel(String hostDescription) {
            try {
                String[] tmp = hostDescription.split("#");
                this.channel = tmp[0];
                this.apiName = tmp[1];
            } catch (Exception e) {
                // Without a '#', reading index 1 throws and is caught here, so channel keeps the
                // whole text and apiName stays null; null input leaves both fields null.
                e.printStackTrace();
            }
        }

        public String channel;
        public String apiName;

        @Override
        public boolean equals(Object o) {
            if (this == o)
                return true;
            if (o == null || getClass() != o.getClass())
                return false;
            Channel chunnel = (Channel) o;
            return Objects.equals(channel, chunnel.channel) &&
                    Objects.equals(apiName, chunnel.apiName);
        }

        @Override
        public int hashCode() {

            return Objects.hash(channel, apiName);
        }

        public Channel(String channel, String apiName) {
            this.channel = channel;
            this.apiName = apiName;
        }

        @Override
        public String toString() {

            // A channel name that itself contains '#' would not split back into the same two
            // fields through the one-string constructor.
            return channel + "#" + apiName;
        }
    }
}
