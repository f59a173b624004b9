// Stand-in for the Sunmi print service's AIDL callback type (not served here).
package woyou.aidlservice.jiuiv5;

public interface ICallback {
}
