package com.transsion.apiinvoke;

/**
 * Marker of a class that serves API calls in a local channel.
 */
public interface IApiService {
}
