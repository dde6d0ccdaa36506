package com.huawei.communicate.util;

import java.util.List;

/**
 * 负责底层跟mrb进行交互
 *
 */
public interface IMrbInterface {

    /**
     * MRB client 调MRB Srv交互
     *
     * @param nProcID 客户端要资源组的ProcID
     * @param hRestGroup 客户端要资源组的句柄号
     * @param szProcName MRB Client的进程名
     * @return int 返回值
     */
    int registerMRBRestGroup(int nProcID, int hRestGroup, String szProcName);

    /**
     * 根据proc handle找对应的资源组信息
     *
     * @param nProcID 资源ID
     * @param nProcHandle client进程句柄
     * @return 返回对应的资源组号
     */
    String getRestGroupByMRBProcHandle(int nProcID, int nProcHandle);

    /**
     * 根据procId找List<String>
     *
     * @param nProcID 业务procID
     * @return 返回为获取的资源组List
     */
    List<String> getRestGroupsByMRBProcID(int nProcID);

    /**
     * 根据Handle取到的对应的资源组的信息
     *
     * @param nHandle 资源ID
     * @return 返回对应的资源组号
     */
    String getMRBRestGroupByHandleRange(int nHandle);
}
