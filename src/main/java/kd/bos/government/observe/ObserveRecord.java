package kd.bos.government.observe;

import kd.sdk.annotation.SdkPublic;

/**
 * 可观测性打点记录接口，调用方通过 startRecord() 获取实例后补充字段。
 * 实现了 AutoCloseable，可配合 try-with-resources 使用。
 */
@SdkPublic
public interface ObserveRecord extends AutoCloseable {
    /**
     * 设置成本阈值。
     */
    public void setCostThreshold(long costThreshold);

    /**
     * 设置数据量阈值。
     */
    public void setDataCountThreshold(long dataCountThreshold);

    /**
     * 设置数据条数，量化业务数据规模（如请求表体行数、结果返回条数）。
     */
    public void setDataCount(long dataCount);

    /**
     * 设置业务侧自定义备注信息。
     * @param remark 备注字符串
     */
    public void setRemark(String remark);

    /**
     * 关闭记录。
     */
    @Override
    public void close();
}
