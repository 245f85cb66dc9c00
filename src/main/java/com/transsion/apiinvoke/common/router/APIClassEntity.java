/*
 * Plain record of one API registration whose fields match RouterApi's members plus the serving
 * class; createLocalServer copies each argument into a fresh instance, and every field stays
 * public and mutable afterwards.
 */
package com.transsion.apiinvoke.common.router;

/**
 * One API registered in this process: its name and the class that serves it.
 */
public class APIClassEntity {
    public String packageName;
    public String apiName;
    public Class serviceClass;
    public int constructorType;
    public long livingTime;

    public static APIClassEntity createLocalServer(String packageName, String apiName, Class serviceClass,
                                                   int constructorType, long livingTime) {
        APIClassEntity entity = new APIClassEntity();
        entity.packageName = packageName;
        entity.apiName = apiName;
        entity.serviceClass = serviceClass;
        entity.constructorType = constructorType;
        entity.livingTime = livingTime;
        return entity;
    }
}
