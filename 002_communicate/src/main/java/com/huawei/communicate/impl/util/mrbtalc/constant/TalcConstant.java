package com.huawei.communicate.impl.util.mrbtalc.constant;

/**
 * 功能简述:Talc标签常量信息
 *
 */
public final class TalcConstant {
    /**
     * talc采样数据存储模式：不存储
     */
    public static final int SAVE_MODE_NO = 0;

    /**
     * talc采样数据存储模式：http存储
     */
    public static final int SAVE_MODE_HTTP = 1;

    /**
     * talc采样数据存储模式：MRB 使用文件存储
     */
    public static final int SAVE_MODE_FILE = 2;

    /**
     * talc采样peormance定义 正常表示消息的始端
     */
    public static final int CLIENT_MODE = 0;

    /**
     * talc采样peormance定义 正常表示消息的终端
     */
    public static final int SERVER_MODE = 1;

    /**
     * 单标识，根据此串追踪服务调用关系链情况
     */
    public static final String TRACE_ID = "x-trace-id";

    /**
     * 消息父标识
     */
    public static final String PARENT_ID = "x-parent-id";

    /**
     * 线程内spanid，用于标识某次调用
     */
    public static final String SPAN_ID = "x-span-id";

    /**
     * 消息是否采样，单标识 true 采样 false 不采样
     */
    public static final String IS_SAMPLING = "x-sampling";

    /**
     * 应用名的key
     */
    public static final String APP_NAME_KEY = "APP_NAME";

    /**
     * MRB下的APP_LOG_PATH目录
     */
    public static final String APP_LOG_PATH_KEY = "APP_LOG_PATH";

    /**
     * 文件大小上限的配置key
     */
    public static final String FILE_MAX_SZIE_KEY = "max_file_size";

    /**
     * 数据采样时的默认大小
     */
    public static final String FILE_DEFAULT_SIZE = "2MB";

    /**
     * 文件最大备份个数
     */
    public static final String FILE_MAX_BACKUP_KEY = "max_file_count";

    /**
     * 默认文件备份个数
     */
    public static final String FILE_DEFAULT_BACKUP = "30";

    /**
     * 追踪的后缀名
     */
    public static final String FILE_POSTFIX = ".dat";

    /**
     * 文件名分隔符
     */
    public static final String FILE_UNDERLINE = "_";

    /**
     * 日志文件前缀
     */
    public static final String FILE_TALC = "mrb_talc";

    /**
     * SLA数据文件前缀
     */
    public static final String FILE_METRICS = "metrics";

    /**
     * CBB公共的日志文件
     */
    public static final String FILE_CBBLOG = "cbb";

    /**
     * CBB公共的日志文件后缀
     */
    public static final String FILE_CBBLOG_POSTFIX = ".log";

    /**
     * 采样日志存储的目录
     */
    public static final String DIR_TALCMON = "talcmon";

    /**
     * 采样日志MRB存储的目录
     */
    public static final String DIR_MRB_TALCMON = "MRB";

    /**
     * 制定的时间格式
     */
    public static final String TIME_FORMAT = "yyyyMMddHHmmss";

    /**
     * talcmon_save_mode TALCMON存储模式
     */
    public static final String TALCMON_SAVE_MODE_KEY = "talcmon_save_mode";

    /**
     * 黑名单的定义 talc_black_list
     */
    public static final String TALC_BLACK_LIST_KEY = "talc_black_list";

    /**
     * talc_sample_rate TALCMON采集率
     */
    public static final String TALC_SAMPLE_RATE_KEY = "talc_sample_rate";

    /**
     * talcmon_enable 主控开关
     */
    public static final String TALCMON_ENABLE_KEY = "talcmon_enable";

    /**
     * talcmon_db_enable TALCMON底层数据库存储开关
     */
    public static final String TALCMON_DB_ENABLE_KEY = "talcmon_db_enable";

    /**
     * talcmon_zipkin_enable TALCMON展示界面开关
     */
    public static final String TALCMON_ZIPKIN_ENABLE_KEY = "talcmon_zipkin_enable";

    /**
     * talc_all_disable 全禁用
     */
    public static final String TALCMON_ALL_DISABLE = "0";

    /**
     * talc_all_enable 全启用
     */
    public static final String TALCMON_ALL_ENABLE = "1";

    /**
     * talc_talc_enable 启用调用链实时采集，不启用SLA采集
     */
    public static final String TALCMON_TALC_ENABLE = "2";

    /**
     * talc_sla_enable 启用SLA采集，不启用调用链实时采集
     */
    public static final String TALCMON_SLA_ENABLE = "3";

    /**
     * talc_db_enable 调用链数据存数据库采集，不启用文件方式采集
     */
    public static final String TALCMON_TALC_DB_ENABLE = "1";

    /**
     * talc_db_disable 调用链数据不存数据库，采用文件方式采集
     */
    public static final String TALCMON_TALC_DB_DISABLE = "0";

    /**
     * talc_zipkin_enable 调用链数据存在Zipkin上面的开关
     */
    public static final String TALCMON_TALC_ZIPKIN_ENABLE = "1";

    /**
     * talc_zipkin_disable 调用链采集数据不需要Zipkin展示
     */
    public static final String TALCMON_TALC_ZIPKIN_DISABLE = "0";

    /**
     * 文件权限属性
     */
    public static final String TALCMON_FILE_PERMISION_KEY = "talc_perm_key";

    /**
     * 默认的文件权限属性
     */
    public static final String TALCMON_FILE_PERMISION_DEFALT = "rw-r-----";

}
