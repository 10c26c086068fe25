package util;

/**
 * Told the result of a permission request that comes back through onActivityResult.
 */
public interface PermissionCallback {
    void onResult(boolean granted);
}
