package imix.internal.plugin.msgmon;

/**
 * 
 * MBean 接口
 *
 */
public interface MessagesMBean {
    /**
     * 获取所有相关 Messages 的名称
     * 
     * @return
     */
    public String getName();

    /**
     * 将本应用的所有 Message 记录
     */
    public String printAllMsgs();

    /**
     * 仅导出为报错的 Message 记录
     */
    public void printErrorMsgs();

}
