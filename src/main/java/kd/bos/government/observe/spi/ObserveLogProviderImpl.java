/*
 * Exposes the ObserveLogProvider service by forwarding each call, with its arguments unchanged, to
 * the static methods of ObserveReporter. startRecord wraps the ObserveRecord that the reporter
 * returns in a private adapter, so callers depend only on the ObserveLogRecord interface. The
 * adapter keeps no state besides its delegate, and every one of its methods passes straight
 * through.
 */
package kd.bos.government.observe.spi;

import java.util.Date;
import java.util.Map;

import kd.bos.government.observe.ObserveRecord;
import kd.bos.government.observe.ObserveReporter;
import kd.bos.observe.ObserveLogProvider;
import kd.bos.observe.ObserveLogRecord;

/**
 * <p>
 * 服务实现类，实现ObserveLogProvider接口，通过接口对外暴露服务
 * </p>
 */
public class ObserveLogProviderImpl implements ObserveLogProvider {

    @Override
    public void record(String businessDomain, String businessType, String businessKey, Date runTime,
                       Map<String, String> appendInfo, long eventCount, long costTime) {
        ObserveReporter.record(businessDomain, businessType, businessKey, runTime, appendInfo, eventCount, costTime);
    }

    @Override
    public ObserveLogRecord startRecord(String businessDomain, String businessType, String businessKey, Date runTime, Map<String, String> appendInfo) {
        // The reporter creates the record, and this method only wraps it, so every setting made
        // later through the adapter reaches that same record.
        ObserveRecord observeRecord = ObserveReporter.startRecord(businessDomain, businessType, businessKey, runTime, appendInfo);
        return new ObserveLogRecordAdapter(observeRecord);
    }

    @Override
    public void metrics(String businessKey, Date runTime, Map<String,String> labels, double value) {
        ObserveReporter.metrics(businessKey, runTime, labels, value);
    }

    private static class ObserveLogRecordAdapter implements ObserveLogRecord {

        /**
         * Final and set once in the constructor, so one adapter always drives exactly one record.
         */
        private final ObserveRecord delegate;

        ObserveLogRecordAdapter(ObserveRecord delegate) {
            this.delegate = delegate;
        }

        @Override
        public void setCostThreshold(long costThreshold) {
            delegate.setCostThreshold(costThreshold);
        }

        @Override
        public void setDataCountThreshold(long dataCountThreshold) {
            delegate.setDataCountThreshold(dataCountThreshold);
        }

        @Override
        public void setDataCount(long dataCount) {
            delegate.setDataCount(dataCount);
        }

        @Override
        public void setRemark(String remark) {
            delegate.setRemark(remark);
        }

        @Override
        public void close() {
            // Closing the adapter closes the record that startRecord began.
            delegate.close();
        }
    }
}
