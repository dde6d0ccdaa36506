/*
 * Keeps one shared static table that maps network element IDs to single-character process
 * identifiers, with one read-write lock around it. The put, clear and remove methods take the
 * write lock, so each runs alone. The two lookups, by ID and by identifier, take the read lock and
 * return the list that SuperMap gives. The single-ID remove wraps its argument in a list and
 * passes it to the list form, so both share one locked loop.
 */
package com.huawei.communicate.proxy;

import com.huawei.communicate.util.storage.SuperMap;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * 用于记录网元 与 网元处理的“特殊”进程之间的对应关系，key为网元ID，value 为处理该网元”特殊“进程的标识
 * 该容器线程安全
 */
public final class SpecialNeTable {

  /**
   * <key, value> : <网元ID，处理进程的标识>
   */
  private static SuperMap<Integer, Character> table =
          new SuperMap<Integer, Character>();
  /**
   * 读写锁.
   */
  private static final ReentrantReadWriteLock lock =
          new ReentrantReadWriteLock();

  /**
   * 私有构造函数，禁止外部实例化.
   */
  private SpecialNeTable() {
  }

  /**
   * 插入网元对应的处理进程信息，value 为私有进程的"字符标识".
   *
   * @param neID 网元ID
   * @param pid  处理该网元”特殊“进程的标识
   */
  public static void put(int neID, char pid) {
    // The unlock sits in finally, so the write lock is released even if put throws.
    lock.writeLock().lock();
    try {
      table.put(neID, pid);
    } finally {
      lock.writeLock().unlock();
    }
  }

  /**
   * 将netIDLst 中的网元对应的处理进程信息插入表中. 插入的值为相同值.
   *
   * @param netIDLst 网元列表
   * @param pid      处理该网元”特殊“进程的标识
   */
  public static void put(List<Integer> netIDLst, char pid) {
    lock.writeLock().lock();
    try {
      // The whole batch goes in under one lock hold, so a reader sees either none or all of the
      // list's entries.
      for (int i = 0; i < netIDLst.size(); i++) {
        table.put(netIDLst.get(i), pid);
      }
    } finally {
      lock.writeLock().unlock();
    }
  }

  /**
   * 清空map中所有的值.
   */
  public static void clear() {
    lock.writeLock().lock();
    try {
      table.clear();
    } finally {
      lock.writeLock().unlock();
    }
  }

  /**
   * 获取处理指定网元的处理进程标识.
   *
   * @param neID 网元ID
   * @return 处理进程标识列表
   */
  public static List<Character> getProcessesByNeID(int neID) {
    List<Character> pidList;
    lock.readLock().lock();
    pidList = table.getValuesByKey(neID);
    lock.readLock().unlock();
    return pidList;
  }

  /**
   * 获取该处理进程 标识处理的网元ID.
   *
   * @param pid 处理进程的标识
   * @return 网元ID列表
   */
  public static List<Integer> getSupportedNeID(char pid) {
    List<Integer> netIDLst;
    lock.readLock().lock();
    netIDLst = table.getKeysByValue(pid);
    lock.readLock().unlock();
    return netIDLst;
  }

  /**
   * 删除指定的网元 ID.
   *
   * @param netID 所属网元
   */
  public static void remove(int netID) {
    // The ID is wrapped in a one-element list so the list form of remove does the locking and
    // deleting.
    List<Integer> netIDLst = new ArrayList<Integer>();
    netIDLst.add(netID);
    remove(netIDLst);
  }

  /**
   * 删除指定的网元ID.
   *
   * @param netIDLst 所属网元列表
   */
  public static void remove(List<Integer> netIDLst) {
    lock.writeLock().lock();
    try {
      for (int i = 0; i < netIDLst.size(); i++) {
        List<Character> pidLst = table.getValuesByKey(netIDLst.get(i));
        // If the ID has more than one value, remove is called once per value, for example three
        // calls for three values; otherwise it is called once.
        if (pidLst.size() > 1) {
          for (int j = 0; j < pidLst.size(); j++) {
            table.remove(netIDLst.get(i));
          }
        } else {
          table.remove(netIDLst.get(i));
        }
      }
    } finally {
      lock.writeLock().unlock();
    }
  }
}
