package kd.bos.observe;

import java.util.Date;
import java.util.Map;

/**
 * Stand-in for the business platform that loads this module: the service it looks up through
 * java.util.ServiceLoader.
 */
public interface ObserveLogProvider {

    void record(String businessDomain, String businessType, String businessKey, Date runTime,
                Map<String, String> appendInfo, long eventCount, long costTime);

    ObserveLogRecord startRecord(String businessDomain, String businessType, String businessKey, Date runTime,
                                 Map<String, String> appendInfo);

    void metrics(String businessKey, Date runTime, Map<String, String> labels, double value);
}
