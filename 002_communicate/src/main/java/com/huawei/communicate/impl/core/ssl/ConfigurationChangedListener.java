/*
 * Callback receiving one ConfigurationChangedEvent plus an untyped accompanying parameter.
 */
package com.huawei.communicate.impl.core.ssl;

/**
 * SSL配置面更改事件监听器
 * 
 * 
 */
public interface ConfigurationChangedListener
{
    void configurationChanged(ConfigurationChangedEvent event, Object param);
}
