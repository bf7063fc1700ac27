package ralbero.apiGateway.filters.pre;

/**
 * Only constructed by ZuulConfig.simpleFilter(), which is not a bean; it has no behaviour.
 */
public class SimpleFilter {
}
