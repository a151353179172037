package kd.fi.fa.common.helper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Reports business metrics of the fixed-asset module to the metrics log.
 */
public class FaMetricsServiceHelper {
    private static final Log log = LogFactory.getLog(FaMetricsServiceHelper.class);

    /**
     * Writes one metric point: its name, time, value and labels (sorted by label name).
     */
    public static void bizMetrics(String name, Date time, Map<String, String> labels, long value) {
        String at = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(time);
        log.info("bizMetrics " + name + " " + at + " value=" + value + " labels=" + new TreeMap<>(labels));
    }
}
