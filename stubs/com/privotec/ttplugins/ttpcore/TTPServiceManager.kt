// Host replacement (stubs/): the SDK core's service registry, reduced to the service map that the
// plug-in reads its services from.
package com.privotec.ttplugins.ttpcore

class TTPServiceManager {
    class ServiceMap {
        private val services = HashMap<Class<*>, Any>()

        fun <T : Any> addService(type: Class<T>, service: T) {
            services[type] = service
        }

        fun <T> getService(type: Class<T>): T? = services[type]?.let { type.cast(it) }
    }
}
