package au.alrevo;

/**
 * Firebase screens that also need the phone-state permission for the device id.
 */
public interface EMIImeiFirebase extends EMIFirebase
{
    EMIPermissionStatusListener _GetIMEIPermissionListener();
}
