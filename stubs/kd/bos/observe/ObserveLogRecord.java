package kd.bos.observe;

/**
 * Stand-in for the business platform that loads this module: the record that
 * ObserveLogProvider.startRecord hands back.
 */
public interface ObserveLogRecord {

    void setCostThreshold(long costThreshold);

    void setDataCountThreshold(long dataCountThreshold);

    void setDataCount(long dataCount);

    void setRemark(String remark);

    void close();
}
