/*
 * Gives a service's API entry point and its publisher for a host.
 */
package com.transsion.apiinvoke.invoke.api;

import com.transsion.apiinvoke.subscribe.Publisher;

public interface IApiServiceImpl {
    ApiInterface getApiInterface();

    ApiPublisher getApiPublisher(Publisher.Host host);
}
