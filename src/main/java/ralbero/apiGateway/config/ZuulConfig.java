/*
 * Defines the gateway's Zuul beans: the rate-limit filter, a route locator built from the servlet
 * prefix, discovery client, Zuul properties, service route mapper and the database, and a plain
 * RestTemplate.
 */
package ralbero.apiGateway.config;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.web.ServerProperties;
import org.springframework.cloud.client.discovery.DiscoveryClient;
import org.springframework.cloud.netflix.zuul.filters.ZuulProperties;
import org.springframework.cloud.netflix.zuul.filters.discovery.ServiceRouteMapper;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.client.RestTemplate;

import ralbero.apiGateway.filters.pre.RateLimitFilter;
import ralbero.apiGateway.filters.pre.RequestParamWrapperFilter;
import ralbero.apiGateway.filters.pre.SimpleFilter;
import ralbero.apiGateway.zuul.DiscoveryDbClientRouteLocator;

/**
 * @program: apiGateway
 * @description: Zuul配置
 **/
@Configuration
public class ZuulConfig {
    //用来重新加载路由
    @Autowired
    ApplicationEventPublisher publisher;

    @Autowired
    private DiscoveryClient discovery;
    @Autowired
    private ServiceRouteMapper serviceRouteMapper;
    @Autowired
    protected ZuulProperties zuulProperties;
    @Autowired
    protected ServerProperties server;

    @Autowired
    DataSource dataSource;

    public SimpleFilter simpleFilter() {
        return new SimpleFilter();
    }

    public RequestParamWrapperFilter requestParamWrapperFilter() {
        return new RequestParamWrapperFilter();
    }

    //限流过滤
    @Bean
    public RateLimitFilter rateLimitFilter() {
        return new RateLimitFilter();
    }

    @Bean
    public DiscoveryDbClientRouteLocator routeLocator() {
        DiscoveryDbClientRouteLocator discoveryDbClientRouteLocator = new DiscoveryDbClientRouteLocator(this.server.getServletPrefix(), this.discovery, this.zuulProperties, this.serviceRouteMapper);
        // The data source is set after construction, so it is in place before the bean reaches the
        // container.
        discoveryDbClientRouteLocator.setDataSource(dataSource);
        return discoveryDbClientRouteLocator;
    }

    @Bean
    public RestTemplate restTemplate() {
        // Has no @LoadBalanced qualifier, so URLs are resolved as ordinary host names, not as
        // discovery service ids.
        return new RestTemplate();
    }

}
