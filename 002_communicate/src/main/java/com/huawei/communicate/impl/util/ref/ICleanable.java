package com.huawei.communicate.impl.util.ref;

/**
 * 可清除接口
 */
public interface ICleanable {

    /**
     * 清除方法, 可以释放资源,解除引用
     */
    void clean();
}
