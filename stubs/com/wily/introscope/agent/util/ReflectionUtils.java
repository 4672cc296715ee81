// Stand-in for the Introscope agent's ReflectionUtils, written for this project: plain reflection. isPublic looks a member
// up among the public ones, else among those the class declares; each is made accessible.
package com.wily.introscope.agent.util;

import com.wily.util.feedback.IModuleFeedbackChannel;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class ReflectionUtils {
    public static Object invokeMethodOnObject(Object object, String name, boolean isPublic,
            IModuleFeedbackChannel feedback) throws Exception {
        return invokeMethodOnObject(object, name, new String[0], new Object[0], isPublic, feedback);
    }

    public static Object invokeMethodOnObject(Object object, String name, String[] parameterTypeNames,
            Object[] parameters, boolean isPublic, IModuleFeedbackChannel feedback) throws Exception {
        Class<?>[] types = new Class<?>[parameterTypeNames.length];
        for (int i = 0; i < types.length; i++) {
            types[i] = Class.forName(parameterTypeNames[i]);
        }
        Method method = isPublic ? object.getClass().getMethod(name, types)
                : object.getClass().getDeclaredMethod(name, types);
        method.setAccessible(true);
        return method.invoke(object, parameters);
    }

    public static Object getFieldValueOfObject(Class clazz, Object object, String field) throws Exception {
        return getFieldValueFromClass(object, clazz, field, false);
    }

    public static Object getFieldValueFromClass(Object object, Class clazz, String field, boolean isPublic)
            throws Exception {
        Field found = isPublic ? clazz.getField(field) : clazz.getDeclaredField(field);
        found.setAccessible(true);
        return found.get(object);
    }
}
