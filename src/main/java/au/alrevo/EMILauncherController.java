package au.alrevo;

import au.ixvito.AUService;

/**
 * Interface to implement by launcher (first view) view controllers to run services at app startup.
 * The service class is read from the generic argument through reflection.
 * @param <S> Class derived from {@link AUService}.
 */
public interface EMILauncherController<S extends AUService>
{
}
