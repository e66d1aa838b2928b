package com.lge.lms.external.util;

public class ClassUtil {

    /**
     * Returns null instead of throwing when the class cannot be loaded, so callers must check for
     * null.
     */
    public static Class getClass(final String cls){
        try{
            return Class.forName(cls);
        }
        catch (Exception e){
            return null;
        }

    }

    /**
     * Only public fields, inherited ones included, count; any lookup failure, including a null
     * name, yields false.
     */
    public static boolean hasField(final String cls, String field){
        try {
            Class<?> objClass = Class.forName(cls);
            objClass.getField(field);

            return true;
        }
        catch (Exception e){
            return false;
        }

    }

    public static boolean hasMethod(final String cls, String method, Class<?>... parameterTypes){
        try {
            Class<?> objClass = Class.forName(cls);
            objClass.getMethod(method, parameterTypes);

            return true;
        }
        catch (Exception e){
            return false;
        }

    }

    /**
     * Unlike hasField, this sees declared fields of any visibility but not inherited ones.
     */
    public static boolean hasValue(final String cls, String value){
        try {
            Class<?> objClass = Class.forName(cls);
            objClass.getDeclaredField(value);

            return true;
        }
        catch (Exception e){
            return false;
        }

    }




}
