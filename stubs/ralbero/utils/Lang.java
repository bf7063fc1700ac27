package ralbero.utils;

import org.springframework.util.ObjectUtils;

/**
 * Stand-in for the maker's utility library, which is not published: only the member this gateway
 * calls, handed on to Spring's ObjectUtils (null and an empty string are empty).
 */
public class Lang {

    public static boolean isEmpty(Object obj) {
        return ObjectUtils.isEmpty(obj);
    }

}
