package com.huawei.communicate.util.mrbtalc.config;

import com.huawei.wrap.WrapUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Call-tracking ("talc") settings of the process, read once from the properties file
 * {@code talc.cfg} in the configuration directory ({@code WrapUtil.getImapConfigPath("talc.cfg")}).
 * Without the file every key has its default and tracking is off.
 * <p>
 * Keys: {@code talcmon_enable} ("1" all, "2" talc only: tracking on; "0", "3" or none: off),
 * {@code talcmon_save_mode}, {@code talc_black_list}, {@code talc_sample_rate},
 * {@code talc_perm_key}, {@code max_file_count}, {@code max_file_size}, {@code env} and
 * {@code stage} (environment and stage names written into each span).
 */
public final class TalcConfigure {

    private static final Logger logger = LoggerFactory.getLogger(TalcConfigure.class);

    private static final String CONFIG_FILE = "talc.cfg";

    private static final String ENABLE_KEY = "talcmon_enable";

    private static final String ENV_KEY = "env";

    private static final String STAGE_KEY = "stage";

    private final Properties properties = new Properties();

    private TalcConfigure() {
        String path = WrapUtil.getImapConfigPath(CONFIG_FILE);
        File file = new File(path);
        if (!file.isFile()) {
            logger.info("talc config {} not found, call tracking is off", path);
            return;
        }
        try (InputStream in = Files.newInputStream(file.toPath());
                Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            properties.load(reader);
            logger.info("talc config loaded from {}, talcmon_enable={}", path, getProprty(ENABLE_KEY));
        } catch (IOException | IllegalArgumentException e) {
            logger.error("cannot read talc config {}, call tracking is off", path, e);
            properties.clear();
        }
    }

    /**
     * Returns the settings, loading them on the first call.
     *
     * @return the one instance
     */
    public static TalcConfigure getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * Tells whether call tracking is on ({@code talcmon_enable} is "1" or "2").
     *
     * @return true if tracking is on
     */
    public boolean isTalcEnable() {
        String enable = getProprty(ENABLE_KEY);
        return "1".equals(enable) || "2".equals(enable);
    }

    /**
     * Tells whether trackers are to be kept; the same as {@link #isTalcEnable()}.
     *
     * @return true if tracking is on
     */
    public boolean enableTracker() {
        return isTalcEnable();
    }

    /**
     * Returns the environment name written into spans.
     *
     * @return the name, or "" for none
     */
    public String getEnvName() {
        return getProprty(ENV_KEY);
    }

    /**
     * Returns the stage name written into spans.
     *
     * @return the name, or "" for none
     */
    public String getStageName() {
        return getProprty(STAGE_KEY);
    }

    /**
     * Returns a setting.
     *
     * @param key the key
     * @return the trimmed value, or "" if unset; never null
     */
    public String getProprty(String key) {
        return getProprty(key, "");
    }

    /**
     * Returns a setting or a default.
     *
     * @param key the key
     * @param def the value when the key is unset
     * @return the trimmed value, or def if unset
     */
    public String getProprty(String key, String def) {
        if (key == null) {
            return def;
        }
        String value = properties.getProperty(key);
        return value == null ? def : value.trim();
    }

    private static final class Holder {
        private static final TalcConfigure INSTANCE = new TalcConfigure();
    }
}
