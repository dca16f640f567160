/*
 * Stores HTTP headers as a name-to-value map. add joins a repeated name into one comma-separated
 * value, while put replaces it; for example, add("Accept","a") then add("Accept","b") gives "a,b".
 */
package cn.rongcloud.rtc.media.http;

import android.util.ArrayMap;

public class Headers {
    private ArrayMap<String, String> headers = new ArrayMap<>();

    public void add(String key, String value){
        String oldValue = this.headers.get(key);
        if(oldValue == null){
            this.put(key, value);
            return;
        }
        this.put(key, oldValue+","+value);
    }
    public void put(String key, String value){
        this.headers.put(key, value);
    }
    public String get(String key){
        return this.headers.get(key);
    }
    /**
     * Returns the internal map itself, so changes made by the caller show up here.
     */
    public ArrayMap<String, String> getHeaders(){
        return this.headers;
    }


    @Override
    public String toString() {
        return this.headers.toString();
    }
}
