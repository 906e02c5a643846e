// Replacement for Luban's CompressionPredicate (top.zibin.luban, not served).
package top.zibin.luban;

public interface CompressionPredicate {
    boolean apply(String path);
}
