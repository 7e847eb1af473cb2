// Stand-in for the Luban library, which no registry serves: decides which loaded paths are
// compressed; paths it refuses are dropped.
package top.zibin.luban;

public interface CompressionPredicate {
    boolean apply(String path);
}
