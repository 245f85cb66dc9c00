/*
 * Holds a serializable switch configuration for a process that decides whether calls or published
 * data are closed at one level: the whole process, a channel, a service, or a single method or
 * data type. The state field picks the level (1 process, 2 channel, 3 service, 4 item), and each
 * check returns false unless state equals its level. The publish switch covers published data
 * types and the invoke switch covers API services and their methods.
 */
package com.transsion.apiinvoke.ipc;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.List;

public final class SwitchConfig implements Serializable {
    private static final long serialVersionUID = -7246650522638543533L;
    public InvokeSwitch invokeSwitch;
    public String process;
    public HostItemSwitch publishSwitch;
    public int state;
    public List<String> versions;

    public static final class HostItemSwitch implements Serializable {
        private static final long serialVersionUID = -2969255395085189809L;
        public String apiName;
        public String channel;
        public List<String> dataTypes;

        /**
         * An empty or null data type never matches, and neither does anything when the list is
         * null.
         */
        public boolean containDataType(String dataType) {
            return !TextUtils.isEmpty(dataType) && this.dataTypes != null && this.dataTypes.contains(dataType);
        }
    }

    public static final class ApiServiceSwitch implements Serializable {
        private static final long serialVersionUID = -282507951163907909L;
        public String apiName;
        public List<String> methods;

        public boolean containMethod(String method) {
            return !TextUtils.isEmpty(method) && this.methods != null && this.methods.contains(method);
        }
    }

    public static final class InvokeSwitch implements Serializable {
        private static final long serialVersionUID = 6537947900818021296L;
        public List<ApiServiceSwitch> apiService;
        public String channel;

        /**
         * True when any listed service has the same name and lists the method. A null api matches
         * an entry whose apiName is null, because TextUtils.equals treats two nulls as equal.
         */
        public boolean containApiMethod(String api, String method) {
            if (this.apiService == null) {
                return false;
            }
            for (ApiServiceSwitch as : this.apiService) {
                if (TextUtils.equals(as.apiName, api) && as.containMethod(method)) {
                    return true;
                }
            }
            return false;
        }

        public boolean containService(String api) {
            if (this.apiService == null) {
                return false;
            }
            for (ApiServiceSwitch as : this.apiService) {
                if (TextUtils.equals(as.apiName, api)) {
                    return true;
                }
            }
            return false;
        }

        public boolean hasApiService() {
            return this.apiService != null && !this.apiService.isEmpty();
        }
    }

    public boolean isProcessClosed() {
        return this.state == 1;
    }

    /**
     * Applies only when state is 2. The channel is closed when either the publish switch or the
     * invoke switch names it.
     */
    public boolean isChannelClosed(String channel) {
        if (this.state != 2) {
            return false;
        }
        if (this.publishSwitch != null && TextUtils.equals(this.publishSwitch.channel, channel)) {
            return true;
        }
        if (this.invokeSwitch == null || !TextUtils.equals(this.invokeSwitch.channel, channel)) {
            return false;
        }
        return true;
    }

    /**
     * Applies only when state is 4. The publish switch must match channel, service and data type,
     * while the invoke switch matches service and method without comparing the channel. For
     * example, item "get" of service "A" is closed by an invoke switch listing A with "get",
     * whatever channel is passed.
     */
    public boolean isServiceItemClosed(String channel, String service, String item) {
        if (this.state != 4) {
            return false;
        }
        if (this.publishSwitch != null && TextUtils.equals(this.publishSwitch.channel, channel) && TextUtils.equals(this.publishSwitch.apiName, service) && this.publishSwitch.containDataType(item)) {
            return true;
        }
        if (this.invokeSwitch == null || !this.invokeSwitch.containApiMethod(service, item)) {
            return false;
        }
        return true;
    }

    /**
     * Applies only when state is 3. The service is closed when the publish switch has the same
     * channel and service, or when the invoke switch has the same channel and lists the service.
     */
    public boolean isServiceClosed(String channel, String service) {
        if (this.state != 3) {
            return false;
        }
        if (this.publishSwitch != null && TextUtils.equals(this.publishSwitch.channel, channel) && TextUtils.equals(this.publishSwitch.apiName, service)) {
            return true;
        }
        if (this.invokeSwitch == null || !TextUtils.equals(this.invokeSwitch.channel, channel) || !this.invokeSwitch.containService(service)) {
            return isServiceItemClosed(channel, service, null);
        }
        return true;
    }
}
