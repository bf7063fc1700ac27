package ralbero.apiGateway.utils;

import java.lang.reflect.Field;

import org.springframework.util.ReflectionUtils;

/**
 * 反射工具
 */
public class Reflections {

    /**
     * Reads a field, private or not, declared by the object's class or one of its superclasses.
     */
    public static Object getFieldValue(Object obj, String fieldName) {
        // An unknown field name gives null here, so makeAccessible then throws
        // NullPointerException.
        Field field = ReflectionUtils.findField(obj.getClass(), fieldName);
        ReflectionUtils.makeAccessible(field);
        return ReflectionUtils.getField(field, obj);
    }
}
