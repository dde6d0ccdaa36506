package com.huawei.communicate.proxy.address;

/**
 * <p>Description: 寻址管理服务的静态使用的常量定义</p>
 * <p/>
 * 本类中定义了三类常量，这些常量不属于用户自定义的常量：
 * 1. 寻址管理服务和网元管理通用的常量
 * 2. 网元管理特有的常量
 * 3. EMGROUP特有的常量
 *
 */
final class AddressConstants {

	/**
	 * 失败错误码
	 */
	public static final int FAILURE = 1107296274;

	/**
	 * 加载状态
	 */
	static class LoadStatus {
		static final int INIT = 0;
		static final int LOADING = 1;
		static final int COMPLETE = 2;
	}

	/**
	 * 本类中不可构造出实例
	 */
	private AddressConstants() {

	}

	/**
	 * 特有的网元管理CmdCode
	 */
	static class CmdCodes {
		/**
		 * Object owenr
		 * NE查询所有的DEVOWNER
		 * IRQ, IRA
		 */
		static final int TECMDCODE_GET_ALLDEVOWNER = 2256902;

		/**
		 * Object owner
		 * NE查询指定DEV的OWNER
		 * IRQ, IRA
		 */
		static final int TECMDCODE_GET_DEVOWNER = 2256898;

		/**
		 * Object supportDeviceType
		 * NE查询所有的支持NE DEVTYPE
		 * IRQ, IRA
		 */
		static final int TECMDCODE_GET_NEMGR_SUPPORT_DEV_TYPE = 2256899;

		/**
		 * Object devInstanceID
		 * 网元查询指定的设备实例
		 */
		static final int TECMDCODE_GET_DEV_INST = 2256901;

		/**
		 * Object emGroup
		 * 网元查询所有的EMGROUP信息
		 * IRQ, IRA
		 */
		static final int TECMDCODE_GET_ALLEMGROUP = 1134595;

		/**
		 * Object NeManagerCmdCode/NeManagerSingle
		 * 查询所有的网元管理器命令码
		 * IRQ, IRA
		 */
		static final int TECMDCODE_GET_NEMGRCMD = 1134598;

		/**
		 * Object NeManagerCmdCode/NeManagerSingle
		 * 查询指定的网元管理器命令码
		 * IRQ
		 */
		static final int TECMDCODE_GET_NEMGRCMD_SIGNLE = 1134599;

		/**
		 * Object register
		 * 网元管理器增加网元
		 * INO
		 */
		static final int TECMDCODE_NOTIFY_NEMGR_ADD_NE = 2256903;

		/**
		 * Object register
		 * 网元管理器删除网元
		 * INO
		 */
		static final int TECMDCODE_NOTIFY_NEMGR_DEL_NE = 2256904;

		/**
		 * 特有的EMGROUPCmdCode
		 */
		static final int TECMDCODE_NOTIFY_NEMGR_TRANS_NE = 1134594;

		/**
		 * CmdCode
		 * EMGROUP通过进程号获取相应设备的进程框信息
		 * IRQ
		 */
		static final int TECMDCODE_GET_EMPROC_BY_PROCTYPE = 4193223;

	}

	/**
	 * 特有的EMGROUPOWNERTYPE
	 */
	static class OwnerType {
		/**
		 * 网元管理
		 */
		public static final int NEMGR = 0;

		/**
		 * 进程组
		 */
		public static final int EMGROUP = 1;

	}

	static class ProcessDefine {
		/**
		 * 接收模块ID
		 */
		public static final byte RECEIVERMODULEID = 0;

		/**
		 * U2K进程号
		 */
		public static final char U2KRECPROCID = 0xbb9;
		public static final byte CMD_MC_MODULE_ID = 0x00;
	}
}
