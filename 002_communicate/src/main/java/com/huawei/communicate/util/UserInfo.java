package com.huawei.communicate.util;

import java.util.HashMap;
import java.util.Map;

public class UserInfo {

    private String type;

    private String userName;

    private int userID;

    private String terminalIp;

    private Map<Integer, String> roleMap = new HashMap<Integer, String>();

    /**
     * 获取用户类型
     * 
     * @return 用户类型
     */
    public String getUserType() {
        return type;
    }

    /**
     * 获取角色
     * 
     * @return 角色
     */
    public Map<Integer, String> getRoleMap() {
        return roleMap;
    }

    /**
     * 设置用户名称
     * 
     * @param userName 用户名称
     */
    public void setUserName(String userName) {
        this.userName = userName;
    }

    /**
     * 设置用户ID
     * 
     * @param userID 用户ID
     */
    public void setUserID(int userID) {
        this.userID = userID;
    }

    /**
     * 设置用户类型
     * 
     * @param type 用户类型
     */
    public void setType(String type) {
        this.type = type;
    }

    /**
     * 设置terminal
     * 
     * @param terminalIp terminal
     */
    public void setTerminalIp(String terminalIp) {
        this.terminalIp = terminalIp;
    }

    /**
     * 设置role
     * 
     * @param roleMap role
     */
    public void setRoleMap(Map<Integer, String> roleMap) {
        this.roleMap = roleMap;
    }

    /**
     * 查询用户名称
     * 
     * @return 用户名称
     */
    public String getUserName() {
        return userName;
    }

    /**
     * 查询用户ID
     * 
     * @return 用户ID
     */
    public int getUserID() {
        return userID;
    }

    /**
     * 获取TerminalIp
     * @return terminalIp
     */
    public String getTerminalIp() {
        return terminalIp;
    }
}
