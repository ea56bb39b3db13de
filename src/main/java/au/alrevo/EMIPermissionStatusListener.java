package au.alrevo;

/**
 * Result of a permission check of EMPermissionsController.
 */
public interface EMIPermissionStatusListener
{
    /**
     * @param alreadyGranted true when the permission was held at check time, false when the user
     *                       has just granted it
     */
    void _OnPermissionGranted(String permission, boolean alreadyGranted);

    void _OnPermissionRejected(String permission);
}
