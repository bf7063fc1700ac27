/*
 * Zuul pre-filter that applies per-client, per-route throttling to requests authenticated through
 * OAuth2. It takes the client id from the security context, finds the route matching the request
 * URI, and looks up configured limits in the rate limit context's two maps under the key
 * client:routeId. A configured rate limit is checked first through the Redis rate limiter, then a
 * configured call quota through the Redis times limiter. Either refusal throws a RuntimeException
 * out of run.
 */
package ralbero.apiGateway.filters.pre;

import com.netflix.zuul.ZuulFilter;
import com.netflix.zuul.context.RequestContext;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.netflix.zuul.filters.Route;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.oauth2.provider.OAuth2Authentication;
import org.springframework.security.oauth2.provider.OAuth2Request;

import ralbero.apiGateway.utils.RedisRateLimiter;
import ralbero.apiGateway.utils.RedisTimesLimiter;
import ralbero.apiGateway.zuul.DiscoveryDbClientRouteLocator;
import ralbero.apiGateway.zuul.RateLimitContext;
import ralbero.gateway.model.GatewayRateLimit;
import ralbero.utils.Lang;

/**
 * 限流过滤器
 */
public class RateLimitFilter extends ZuulFilter {

    private static Logger log = LoggerFactory.getLogger(RateLimitFilter.class);

    @Autowired
    DiscoveryDbClientRouteLocator discoveryDbClientRouteLocator;

    @Autowired
    RedisRateLimiter redisRateLimiter;

    @Autowired
    RedisTimesLimiter redisTimesLimiter;

    /**
     * Holds the rateLimitMap and timesLimitMap read on every request; with no entry for a key,
     * that limit is not applied.
     */
    @Autowired
    RateLimitContext rateLimitContext;

    @Override
    public String filterType() {
        return "pre";
    }

    @Override
    public int filterOrder() {
        return 1;
    }

    @Override
    public boolean shouldFilter() {
        return true;
    }

    @Override
    public Object run() {
        SecurityContext sc = SecurityContextHolder.getContext();
        Authentication authentication = sc.getAuthentication();
        // Requests whose authentication is not OAuth2, including a missing one, skip both checks
        // and pass without throttling.
        if(authentication instanceof OAuth2Authentication){
            OAuth2Authentication oAuth2Authentication = (OAuth2Authentication) authentication;
            OAuth2Request oAuth2Request = oAuth2Authentication.getOAuth2Request();
            String clientId = oAuth2Request.getClientId();

            RequestContext ctx = RequestContext.getCurrentContext();
            HttpServletRequest request = ctx.getRequest();
            Route matchingRoute = discoveryDbClientRouteLocator.getMatchingRoute(request.getRequestURI());

            if(Lang.isEmpty(matchingRoute)){
                return null;
            }
            // For client app1 on route users the key is app1:users, so each client has its own
            // limits per route.
            String key = clientId+":"+matchingRoute.getId();
            GatewayRateLimit gatewayRateLimit = rateLimitContext.rateLimitMap.get(key);

            if(!Lang.isEmpty(gatewayRateLimit)){
                // The counter key combines the request URI with the client id, so different URIs
                // under the same route are counted separately.
                String url = request.getRequestURI()+"?client_id="+clientId;
                boolean acquire = redisRateLimiter.acquire(url,gatewayRateLimit.getTimeUnit(),gatewayRateLimit.getLimits(),true);

                log.info("接收到请求：{},限流是否通过：{}",request.getRequestURI(),acquire);

                if(!acquire){
                    throw new RuntimeException("接口调用过于频繁!");
                }
            }

            // Reached only after the rate check passed, so a request refused there never consumes
            // quota.
            GatewayRateLimit gatewayTimeLimit = rateLimitContext.timesLimitMap.get(key);

            if(!Lang.isEmpty(gatewayTimeLimit)){
                String url = request.getRequestURI()+"?client_id="+clientId;

                boolean acquire = redisTimesLimiter.acquire(url,gatewayTimeLimit.getTimeUnit(),gatewayTimeLimit.getLimits(),true);

                log.info("接收到请求：{},配额是否通过：{}",request.getRequestURI(),acquire);

                if(!acquire){
                    throw new RuntimeException("接口调用次数超出限制!");
                }
            }

        }
        return null;
    }
}
