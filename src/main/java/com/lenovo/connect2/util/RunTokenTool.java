/*
 * Keeps one random UUID string made when the instance is built; declared as a singleton bean so
 * callers share the token.
 */
package com.lenovo.connect2.util;

import java.util.UUID;

import org.androidannotations.annotations.EBean;

@EBean(scope = EBean.Scope.Singleton)
public class RunTokenTool {
    private String uuid;

    public RunTokenTool(){
        uuid = UUID.randomUUID().toString();
    }

    public String GetRunToken(){
        return uuid;
    }

}
