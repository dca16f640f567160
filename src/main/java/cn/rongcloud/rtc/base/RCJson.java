package cn.rongcloud.rtc.base;

/**
 * Two-way JSON mapping: an implementation fills itself from a string and writes itself back out.
 */
public interface RCJson {

    /**
     * @~chinese
     * 由 JSON 初始化对象参数。
     *
     * @param json  JSON 参数
     */
    void parseFromJson(String json);

    /**
     * @~chinese
     * 将参数转换为 JSON。
     *
     * @return  JSON 字符串。
     */
    String toJson();
}
