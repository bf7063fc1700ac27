/*
 * Exposes HTTP endpoints that change or exercise the gateway's routing and security setup at
 * runtime. writeRole reaches into the FilterSecurityInterceptor held by the static
 * OAuth2ServerConfig.oauthHttpSecurity and adds an access rule to its live request map by
 * reflection. Other endpoints publish route-refresh and security-metadata refresh events, call the
 * combined refresh service, request a client-credentials token from the local token endpoint, and
 * run route lookups on DiscoveryDbClientRouteLocator. writeRole and LoginCtrl both need
 * OAuth2ServerConfig to have built that shared HttpSecurity first.
 */
package ralbero.apiGateway.web;

import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.client.discovery.DiscoveryClient;
import org.springframework.cloud.client.loadbalancer.LoadBalancerClient;
import org.springframework.cloud.netflix.ribbon.SpringClientFactory;
import org.springframework.cloud.netflix.zuul.RoutesRefreshedEvent;
import org.springframework.cloud.netflix.zuul.filters.RouteLocator;
import org.springframework.cloud.netflix.zuul.filters.ZuulProperties;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.expression.spel.SpelParserConfiguration;
import org.springframework.expression.spel.standard.SpelExpressionParser;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.ConfigAttribute;
import org.springframework.security.access.SecurityConfig;
import org.springframework.security.access.expression.SecurityExpressionHandler;
import org.springframework.security.oauth2.provider.expression.OAuth2ExpressionParser;
import org.springframework.security.oauth2.provider.expression.OAuth2WebSecurityExpressionHandler;
import org.springframework.security.web.FilterInvocation;
import org.springframework.security.web.access.expression.ExpressionBasedFilterInvocationSecurityMetadataSource;
import org.springframework.security.web.access.intercept.FilterSecurityInterceptor;
import org.springframework.security.web.util.matcher.AntPathRequestMatcher;
import org.springframework.security.web.util.matcher.RequestMatcher;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.RestTemplate;

import ralbero.apiGateway.config.OAuth2ServerConfig;
import ralbero.apiGateway.event.SecurityMetadataSourceRefreshedEvent;
import ralbero.apiGateway.service.DynamicRegisterRouteAndMetaSourceService;
import ralbero.apiGateway.utils.Reflections;
import ralbero.apiGateway.zuul.DiscoveryDbClientRouteLocator;

@RestController
public class ConfigCtrl {
  /**
   * Wraps a plain SpEL parser in OAuth2 expression support; the two false flags turn off
   * auto-growing of null references and of collections during evaluation.
   */
  OAuth2ExpressionParser spelExpressionParser = new OAuth2ExpressionParser(new SpelExpressionParser(new SpelParserConfiguration(false, false)));
  @Autowired
  ApplicationEventPublisher publisher;
  @Autowired
  RouteLocator routeLocator;
  @Autowired
  DynamicRegisterRouteAndMetaSourceService dynamicRegisterRouteAndMetaSourceService;

  @Autowired
  RestTemplate restTemplate;

  @Autowired
  private DiscoveryClient discoveryClient;

  @Autowired
  private LoadBalancerClient loadBalancer;

  @Autowired
  private SpringClientFactory springClientFactory;

  @Autowired
  protected ZuulProperties zuulProperties;

  @Autowired
  DiscoveryDbClientRouteLocator discoveryDbClientRouteLocator;

  @RequestMapping("writeRole")
  public Object writeOauthRole() {
    // Reads the interceptor that the OAuth2 HttpSecurity registered as a shared object, so the
    // rule lands in the filter chain that is already running.
    FilterSecurityInterceptor filter = OAuth2ServerConfig.oauthHttpSecurity.getSharedObject(FilterSecurityInterceptor.class);
    // Insertion order matters because the expression metadata source checks matchers in map order
    // and uses the first match.
    LinkedHashMap<RequestMatcher, Collection<ConfigAttribute>> requestMap = Maps.newLinkedHashMap();
    SecurityExpressionHandler<FilterInvocation> expressionHandler = new OAuth2WebSecurityExpressionHandler();
    // The interceptor's source is the GatewayDbSecurityMetadataSource; the rules written in code are in its old source.
    ExpressionBasedFilterInvocationSecurityMetadataSource metadataSource = (ExpressionBasedFilterInvocationSecurityMetadataSource) Reflections.getFieldValue(filter.getSecurityMetadataSource(), "oldMetadataSource");
    // Reads the private requestMap of the code-defined source; the putAll below writes into this
    // same map object.
    Map<RequestMatcher, Collection<ConfigAttribute>> matcherCollectionMap = (Map<RequestMatcher, Collection<ConfigAttribute>>) Reflections.getFieldValue(metadataSource, "requestMap");
    // Access to /tt needs both the OAuth2 scope read and the role ROLE_USER.
    requestMap.put(new AntPathRequestMatcher("/tt"), SecurityConfig.createList("#oauth2.hasScope('read') and hasRole('ROLE_USER')"));
    ExpressionBasedFilterInvocationSecurityMetadataSource newMetadataSource = new ExpressionBasedFilterInvocationSecurityMetadataSource(requestMap, expressionHandler);
    // Its rules are parsed already and cannot be parsed again, so only the new rule is parsed and added to them.
    matcherCollectionMap.putAll((Map<RequestMatcher, Collection<ConfigAttribute>>) Reflections.getFieldValue(newMetadataSource, "requestMap"));

    // Returns "success" whenever no exception is thrown on the way; an appended matcher still only
    // applies if no earlier entry in the map matches the path.
    return "success";
  }

  @RequestMapping("testZuulRoute")
  public void testZuulRoute() {
    // Zuul's refresh listener handles this event by reloading routes from the given locator.
    RoutesRefreshedEvent routesRefreshedEvent = new RoutesRefreshedEvent(routeLocator);
    publisher.publishEvent(routesRefreshedEvent);
  }

  @RequestMapping("testSecurityMetaSource")
  public void testSecurityMetaSource() {
    // The event carries no data, so listeners must reload rules from their own source.
    publisher.publishEvent(new SecurityMetadataSourceRefreshedEvent());
  }

  @RequestMapping("testRefreshRouteAndMetaSource")
  public void testRefreshRouteAndMetaSource() {
    dynamicRegisterRouteAndMetaSourceService.refreshRouteAndMetaSource();
  }

  @RequestMapping("testGetToken")
  public void testGetToken() {
    //模拟oauth请求 拿到token
    MultiValueMap<String, String> map = new LinkedMultiValueMap<>();
    // Client-credentials grant: the client authenticates with id and secret in the form body and
    // asks only for the read scope.
    map.add("client_id", "client_2");
    map.add("client_secret", "CLIENT_SECRET_PLACEHOLDER");
    map.add("grant_type", "client_credentials");
    map.add("scope", "read");
    HttpHeaders headers = new HttpHeaders();
    // The form content type makes RestTemplate write the MultiValueMap as url-encoded form fields
    // instead of JSON.
    headers.set("Content-Type", "application/x-www-form-urlencoded");
    HttpEntity<MultiValueMap> req = new HttpEntity<MultiValueMap>(map, headers);
    ResponseEntity<String> res =
            restTemplate.postForEntity("http://127.0.0.1:8080/oauth/token", req, String.class);
    // The token response is only printed to stdout; the endpoint returns nothing.
    String body = res.getBody();
    System.out.println(body);
  }

  @RequestMapping("testRobbin")
  public void testRobbin() {
    System.out.println("============");
  }

  @RequestMapping("testZuulProperties")
  public void testZuulProperties() {
    // Every result is discarded, so these calls only trigger route loading and matching; the four
    // paths probe which prefixes match a route.
    zuulProperties.getRoutes();
    discoveryDbClientRouteLocator.getRoutes();
    discoveryDbClientRouteLocator.getMatchingRoute("/pppp/123");
    discoveryDbClientRouteLocator.getMatchingRoute("/xxxx/321");
    discoveryDbClientRouteLocator.getMatchingRoute("/ppxx/321");
    discoveryDbClientRouteLocator.getMatchingRoute("/pppp/fuck");
    System.out.println("=========");
  }
}
