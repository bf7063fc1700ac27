package ralbero.apiGateway.filters.pre;

/**
 * Only constructed by ZuulConfig.requestParamWrapperFilter(), which is not a bean; it has no
 * behaviour.
 */
public class RequestParamWrapperFilter {
}
