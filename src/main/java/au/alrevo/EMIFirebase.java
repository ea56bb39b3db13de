package au.alrevo;

import java.util.HashMap;

/**
 * Screens that upload the push token on start.
 */
public interface EMIFirebase
{
    /**
     * @return a new map of the upload's parameters, or null when there is nothing to upload
     */
    HashMap<String, Object> _GetTokenParams();
}
