/*
 * Builds a string from whichever int or text value the current mode selects, then keeps that
 * result as text so that later reads reuse it.
 */
package unnamed;

/**
 * 缓存字符串，当字符串被频繁修改时可节约对象创建成本
 */
public class CachedString {
    
    /**
     * 模式： 0=int ; 1=第二个int ; 2=字符串
     */
    int mode;

    /**
     * 整数值
     */
    volatile int intValue;

    volatile int secondInt;
    /**
     * 字符串值
     */
    volatile String text;

    /**
     * 取出缓存的字符串
     * @return 按当前模式生成的字符串
     */
    public String get() {
         String result;
        result = "";
        if (mode == 0) {
            result = result + intValue;
        } else if (mode == 1) {
            result =  result + secondInt;
        } else if (mode == 2) {
            result = result + text;
        }
        // After the first call the mode is always 2, so an int stored later is not seen until mode
        // is set back to 0 or 1.
        mode = 2; 
        text = result;
        return result;
    }
}
