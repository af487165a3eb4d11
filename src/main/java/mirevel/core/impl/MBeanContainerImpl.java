/*
 * Registers beans with the JVM platform MBeanServer in one of two ways, chosen by the given type.
 * An interface type wraps the bean in a StandardMBean that exposes that interface. A class type
 * builds a RequiredModelMBean whose operations are the public methods declared by the class, with
 * the bean as the managed resource.
 */
package mirevel.core.impl;

import com.google.common.collect.Lists;

import java.lang.management.ManagementFactory;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.List;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.StandardMBean;
import javax.management.modelmbean.ModelMBeanInfoSupport;
import javax.management.modelmbean.ModelMBeanOperationInfo;
import javax.management.modelmbean.RequiredModelMBean;

import mirevel.core.IMBeanContainer;

/**
 * 平台MBeanServer上的MBean容器: 接口类型注册为StandardMBean, 类注册为以其公共方法为操作的MBean.
 */
public class MBeanContainerImpl implements IMBeanContainer {

    private final MBeanServer server = ManagementFactory.getPlatformMBeanServer();

    @Override
    public void registerMBean(Class type, Object bean, ObjectName name) throws Exception {
        // StandardMBean checks that bean implements type and fails the registration when it does
        // not.
        if (type.isInterface()) {
            server.registerMBean(new StandardMBean(bean, type), name);
            return;
        }
        List<ModelMBeanOperationInfo> operations = Lists.newArrayList();
        // getDeclaredMethods lists only methods declared on type itself, so inherited public
        // methods are not exposed.
        for (Method method : type.getDeclaredMethods()) {
            if (Modifier.isPublic(method.getModifiers())) {
                operations.add(new ModelMBeanOperationInfo(method.getName(), method));
            }
        }
        // The class name serves as both class name and description; attributes, constructors and
        // notifications are left null, so only operations are exposed.
        RequiredModelMBean mbean = new RequiredModelMBean(new ModelMBeanInfoSupport(type.getName(), type.getName(),
                null, null, operations.toArray(new ModelMBeanOperationInfo[0]), null));
        // ObjectReference makes operations run directly on the given bean object.
        mbean.setManagedResource(bean, "ObjectReference");
        server.registerMBean(mbean, name);
    }

    @Override
    public void unregisterMBean(ObjectName name) throws Exception {
        // Throws when nothing is registered under name.
        server.unregisterMBean(name);
    }
}
