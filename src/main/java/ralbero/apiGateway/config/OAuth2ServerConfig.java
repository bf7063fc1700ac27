/*
 * Sets up the gateway's OAuth2 security in three chains: a resource server that guards every
 * request, an authorization server that issues tokens, and a form-login chain for the user
 * authorization pages. The resource server replaces the access interceptor's metadata source with
 * the database-backed GatewayDbSecurityMetadataSource. It keeps the interceptor's own source as
 * the older one, so the rule written here and the database rules apply together. A nested listener
 * reloads the database rules whenever a SecurityMetadataSourceRefreshedEvent is published. Client
 * details, authorization codes and approvals live in the database, and tokens live in Redis.
 */
package ralbero.apiGateway.config;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationListener;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.annotation.Order;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.security.access.expression.SecurityExpressionHandler;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.config.annotation.ObjectPostProcessor;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.WebSecurityConfigurerAdapter;
import org.springframework.security.config.http.SessionCreationPolicy;
import org.springframework.security.oauth2.config.annotation.configurers.ClientDetailsServiceConfigurer;
import org.springframework.security.oauth2.config.annotation.web.configuration.AuthorizationServerConfigurerAdapter;
import org.springframework.security.oauth2.config.annotation.web.configuration.EnableAuthorizationServer;
import org.springframework.security.oauth2.config.annotation.web.configuration.EnableResourceServer;
import org.springframework.security.oauth2.config.annotation.web.configuration.ResourceServerConfigurerAdapter;
import org.springframework.security.oauth2.config.annotation.web.configurers.AuthorizationServerEndpointsConfigurer;
import org.springframework.security.oauth2.config.annotation.web.configurers.AuthorizationServerSecurityConfigurer;
import org.springframework.security.oauth2.config.annotation.web.configurers.ResourceServerSecurityConfigurer;
import org.springframework.security.oauth2.provider.approval.DefaultUserApprovalHandler;
import org.springframework.security.oauth2.provider.approval.JdbcApprovalStore;
import org.springframework.security.oauth2.provider.code.JdbcAuthorizationCodeServices;
import org.springframework.security.oauth2.provider.expression.OAuth2WebSecurityExpressionHandler;
import org.springframework.security.oauth2.provider.token.store.redis.RedisTokenStore;
import org.springframework.security.web.FilterInvocation;
import org.springframework.security.web.access.expression.GatewayDbSecurityMetadataSource;
import org.springframework.security.web.access.intercept.FilterSecurityInterceptor;
import org.springframework.stereotype.Component;

import ralbero.apiGateway.event.SecurityMetadataSourceRefreshedEvent;

/**
 * @program: apiGateway
 * @description: 认证授权配置
 **/
@Configuration
public class OAuth2ServerConfig {

    /**
     * A token is accepted here only if its client's resource ids, when any are set, include this
     * value.
     */
    private static final String SPARKLR_RESOURCE_ID = "gateway";

    /**
     * Its chain matches any request, so it handles every path not already claimed by an earlier
     * chain.
     */
    @Configuration
    @EnableResourceServer
    protected static class ResourceServerConfiguration extends ResourceServerConfigurerAdapter {

        @Autowired
        DataSource dataSource;

        /**
         * Created with no older source; postProcess below supplies the interceptor's original
         * source afterwards.
         */
        @Bean
            //默认的SecurityMetadataSource作为旧的都处理
        GatewayDbSecurityMetadataSource metadataSource() {
            // The OAuth2 handler lets expressions use #oauth2 functions such as hasScope alongside
            // standard ones such as hasRole.
            SecurityExpressionHandler<FilterInvocation> expressionHandler = new OAuth2WebSecurityExpressionHandler();
            return new GatewayDbSecurityMetadataSource(null, expressionHandler, dataSource);
        }

        /**
         * Reacts to the event published by the Redis security-rule channel by rebuilding the
         * database rules in the shared metadata source.
         */
        @Component
        class SecurityMetadataSourceRefreshListener implements ApplicationListener<SecurityMetadataSourceRefreshedEvent> {
            @Autowired
            private GatewayDbSecurityMetadataSource metadataSource;

            @Override
            public void onApplicationEvent(SecurityMetadataSourceRefreshedEvent event) {
                if (event instanceof SecurityMetadataSourceRefreshedEvent) {
                    metadataSource.reloadRequestMap();
                }
            }
        }

        /**
         * With stateless(true), only token-based authentication is allowed on these resources.
         */
        @Override
        public void configure(ResourceServerSecurityConfigurer resources) {
            // @formatter:off
            resources.resourceId(SPARKLR_RESOURCE_ID).stateless(true);
            // @formatter:on
        }

        /**
         * Anonymous access is enabled, so a request without a token still reaches the access check
         * as an anonymous user and is decided by the combined rules.
         */
        @Override
        public void configure(HttpSecurity http) throws Exception {
            // @formatter:off
            http.sessionManagement()
                    .sessionCreationPolicy(SessionCreationPolicy.IF_REQUIRED)
                    .and()
                    .requestMatchers()
                    .anyRequest()
                    .and()
                    .anonymous()
                    .and()
                    .authorizeRequests()
                    .withObjectPostProcessor(new ObjectPostProcessor<FilterSecurityInterceptor>() {
                        @Override
                        public <O extends FilterSecurityInterceptor> O postProcess(O fsi) {
                            // Calling the @Bean method on the proxied configuration returns the
                            // container's single instance, the same one the refresh listener
                            // reloads.
                            GatewayDbSecurityMetadataSource metadataSource = metadataSource();
                            metadataSource.setOldMetadataSource(fsi.getSecurityMetadataSource());
                            fsi.setSecurityMetadataSource(metadataSource);
                            return fsi;
                        }
                    })
                    .antMatchers("/user/**")
                    .access("#oauth2.hasScope('read') and hasRole('ROLE_USER')");
            // @formatter:on
            oauthHttpSecurity = http;
        }
    }

    @Configuration
    @EnableAuthorizationServer
    protected static class AuthorizationServerConfiguration extends AuthorizationServerConfigurerAdapter {

        @Autowired
        private DataSource dataSource;

        /**
         * Giving the manager to the endpoints enables the password grant.
         */
        @Autowired
        AuthenticationManager authenticationManager;

        @Autowired
        RedisConnectionFactory redisConnectionFactory;

        /**
         * Client ids, secrets and grant types are read from the database by Spring's JDBC client
         * details service.
         */
        @Override
        public void configure(ClientDetailsServiceConfigurer clients) throws Exception {
            // @formatter:off
            // client_id/client_secret/authorized_grant_types/authentication_techniques
            clients.jdbc(dataSource);
            // @formatter:on
        }

        @Override
        public void configure(AuthorizationServerEndpointsConfigurer endpoints) throws Exception {
            // @formatter:off
            endpoints
                    .authorizationCodeServices(new JdbcAuthorizationCodeServices(dataSource))
                    .approvalStore(new JdbcApprovalStore(dataSource))
                    .tokenStore(new RedisTokenStore(redisConnectionFactory))
                    .userApprovalHandler(new DefaultUserApprovalHandler())
                    .authenticationManager(authenticationManager);
            // @formatter:on
        }

        /**
         * Lets clients send client_id and client_secret as form parameters to the token endpoint
         * instead of only HTTP Basic.
         */
        @Override
        public void configure(AuthorizationServerSecurityConfigurer oauthServer)
                throws Exception {
            // @formatter:off
            oauthServer.allowFormAuthenticationForClients();
            // @formatter:on
        }

    }

    /**
     * 登录：/oauth/authorize 先要求用户在 LoginCtrl 的登录页登录，排在匹配所有请求的资源服务器之前
     */
    @Configuration
    @Order(2)
    protected static class LoginConfiguration extends WebSecurityConfigurerAdapter {

        /**
         * Only these three paths use this chain; each one needs an authenticated user, and an
         * unauthenticated user is sent to /login, which is open to everyone.
         */
        @Override
        protected void configure(HttpSecurity http) throws Exception {
            // @formatter:off
            http.requestMatchers()
                    .antMatchers("/login", "/oauth/authorize", "/oauth/confirm_access")
                    .and()
                    .authorizeRequests()
                    .anyRequest().authenticated()
                    .and()
                    .formLogin()
                    .loginPage("/login").permitAll();
            // @formatter:on
        }
    }

    /**
     * Holds the resource server's HttpSecurity once its configure method has run, and is null
     * until then.
     */
    public static HttpSecurity oauthHttpSecurity = null;

}
