package com.huawei.communicate.core.ssl;

/**
 * Comm配置改变监听接口
 * 
 */
public interface ConfigurationChangedListener {
    /**
       * 配置发生改变时，会触发这个函数执行
       * 
       * @param event 配置改变事件
       * @param newConfiguration 变更后的配置对象
       */
    void configurationChanged(ConfigurationChangedEvent event, Object newConfiguration);
}
