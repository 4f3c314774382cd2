package welvavik.sdkdevkit.android.adrenderer.internal

import welvavik.sdkdevkit.android.core.ApplicationContext

/*
* Creates the shared connection status service from the application context
* */
private object ConnectionStatusServiceInstanceInitializer : () -> ConnectionStatusServiceImpl {
    /**
     * Each call builds a new instance with its own polling loop.
     */
    override fun invoke(): ConnectionStatusServiceImpl =
        ConnectionStatusServiceImpl(ApplicationContext())
}
