/*
 * Pairs an API name with a method name as a serializable call target. toString joins them with
 * "#", so ("user", "get") prints "user#get".
 */
package app.channel2;

import java.io.Serializable;

public class ApiTarget implements Serializable {

    private static final long serialVersionUID = 8503400125974317790L;

    private String apiName;
    private String apiMethod;

    public ApiTarget(String apiName, String apiMethod) {
        this.apiName = apiName;
        this.apiMethod = apiMethod;
    }

    public String getApiMethod() {
        return apiMethod;
    }

    public String getApiName() {
        return apiName;
    }

    @Override
    public String toString() {
        return apiName + "#" + apiMethod;
    }
}
