package com.huawei.communicate.util.storage;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 一个键可对应多个值的映射表
 * 
 * @param <K> 键类型
 * @param <V> 值类型
 */
public class SuperMap<K, V> {

    private final Map<K, List<V>> map = new LinkedHashMap<K, List<V>>();

    /**
     * 为键增加一个值
     * @param key 键
     * @param value 值
     */
    public void put(K key, V value) {
        map.computeIfAbsent(key, k -> new ArrayList<V>()).add(value);
    }

    /**
     * 清空映射表
     */
    public void clear() {
        map.clear();
    }

    /**
     * 删除键对应的一个值, 最后一个值删除后键也被删除
     * @param key 键
     */
    public void remove(K key) {
        List<V> values = map.get(key);
        if (values == null) {
            return;
        }
        values.remove(0);
        if (values.isEmpty()) {
            map.remove(key);
        }
    }

    /**
     * 获取键对应的所有值
     * @param key 键
     * @return 值列表, 没有时为空列表
     */
    public List<V> getValuesByKey(K key) {
        List<V> values = map.get(key);
        return values == null ? new ArrayList<V>() : new ArrayList<V>(values);
    }

    /**
     * 获取包含该值的所有键
     * @param value 值
     * @return 键列表, 没有时为空列表
     */
    public List<K> getKeysByValue(V value) {
        List<K> keys = new ArrayList<K>();
        for (Map.Entry<K, List<V>> entry : map.entrySet()) {
            if (entry.getValue().contains(value)) {
                keys.add(entry.getKey());
            }
        }
        return keys;
    }
}
