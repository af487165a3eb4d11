/*
 * Registers and unregisters management beans under an ObjectName, given the type to expose.
 */
package mirevel.core;

import javax.management.ObjectName;

/**
 * MBean容器
 */
public interface IMBeanContainer {

    void registerMBean(Class type, Object bean, ObjectName name) throws Exception;

    void unregisterMBean(ObjectName name) throws Exception;
}
