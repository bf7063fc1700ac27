/*
 * Keeps a table of URL-pattern access rules loaded from the enabled rows of the gateway_api_define
 * table and answers Spring Security's per-request lookups from it. Each row's path becomes an Ant
 * pattern, and its role becomes a hasRole('ROLE_...') expression that the handler's parser turns
 * into a web expression attribute. The parsed table lives in one static map shared by every
 * instance. The constructor hands that map to the parent, and each reload rewrites its contents
 * under the map's lock rather than replacing it. Lookups merge this table's answer with that of an
 * optional older metadata source.
 */
package org.springframework.security.web.access.expression;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.expression.ExpressionParser;
import org.springframework.expression.ParseException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.security.access.ConfigAttribute;
import org.springframework.security.access.SecurityConfig;
import org.springframework.security.access.expression.SecurityExpressionHandler;
import org.springframework.security.web.FilterInvocation;
import org.springframework.security.web.access.intercept.DefaultFilterInvocationSecurityMetadataSource;
import org.springframework.security.web.access.intercept.FilterInvocationSecurityMetadataSource;
import org.springframework.security.web.util.matcher.AntPathRequestMatcher;
import org.springframework.security.web.util.matcher.RequestMatcher;
import org.springframework.security.web.util.matcher.RequestVariablesExtractor;
import org.springframework.util.Assert;

import ralbero.utils.Lang;

/**
 * @program: apiGateway
 * @description: 从数据库中获取权限数据
 **/
public final class GatewayDbSecurityMetadataSource extends DefaultFilterInvocationSecurityMetadataSource {

    private static final Log logger = LogFactory.getLog(GatewayDbSecurityMetadataSource.class);

    /**
     * Its attributes are added to this table's on every lookup, and null means only the database
     * rules apply; setting it to this same object would make each lookup call itself without end.
     */
    private FilterInvocationSecurityMetadataSource oldMetadataSource;

    private DataSource dataSource;

    private JdbcTemplate jdbcTemplate;

    public void setOldMetadataSource(FilterInvocationSecurityMetadataSource oldMetadataSource) {
        this.oldMetadataSource = oldMetadataSource;
    }

    private SecurityExpressionHandler<FilterInvocation> expressionHandler;

    /**
     * 开启GatewayDbSecurityMetadataSource, 并从SecurityExpressionHandler中获取expressionParser
     *
     * @param expressionHandler the expression handler which will be used to create the
     *                          expression objects.
     */
    public GatewayDbSecurityMetadataSource(FilterInvocationSecurityMetadataSource oldMetadataSource, SecurityExpressionHandler<FilterInvocation> expressionHandler, DataSource dataSource) {
        // The parent receives the shared static map itself, which processMap first empties because
        // the map passed in is empty; database rows arrive later through reloadRequestMap.
        super(processMap(Maps.newLinkedHashMap(), expressionHandler.getExpressionParser()));
        this.dataSource = dataSource;
        jdbcTemplate = new JdbcTemplate(this.dataSource);
        this.oldMetadataSource = oldMetadataSource;
        this.expressionHandler = expressionHandler;
        Assert.notNull(expressionHandler, "A non-null SecurityExpressionHandler is required");
    }

    /**
     * Shared by every instance, so a reload on one instance changes the rules all of them see; the
     * reload and getAttributes both synchronize on this object.
     */
    static LinkedHashMap<RequestMatcher, Collection<ConfigAttribute>> requestToExpressionAttributesMap = Maps.newLinkedHashMap();

    /**
     * Only enabled rows are read, and with no ORDER BY the rule order follows whatever order the
     * database returns.
     */
    private final static String sql = "select * from gateway_api_define  where enabled = true ";

    /**
     * 重新加载requestMap
     */
    @PostConstruct
    public void reloadRequestMap() {
        //从数据库中加载所有的权限控制数据
        List<Map<String, Object>> results = jdbcTemplate.queryForList(sql);

        //重新加载Map
        LinkedHashMap<RequestMatcher, Collection<ConfigAttribute>> requestMap = Maps.newLinkedHashMap();
        // Runs once after construction through @PostConstruct and again on each refresh. Rows go
        // into a LinkedHashMap in result order, and the parent checks patterns in that order and
        // uses the first match, so row order decides which rule wins when patterns overlap.
        for (Map<String, Object> result : results) {
            // A row whose path, enabled or role value Lang.isEmpty reports as empty is skipped
            // without aborting the reload.
            if (Lang.isEmpty(result.get("path")) || Lang.isEmpty(result.get("enabled")) || Lang.isEmpty(result.get("role"))) {
                continue;
            }
            String pattern = result.get("path").toString();
            String role = result.get("role").toString();
            // A role that already starts with ROLE_ makes hasRole throw, which ends this reload
            // before processMap runs, so the previous table stays in force; at startup the same
            // exception stops bean creation.
            String roleWrapper = hasRole(role);
            requestMap.put(new AntPathRequestMatcher(pattern), SecurityConfig.createList(roleWrapper));
        }
        // The return value is ignored because it is the same shared map the parent already holds.
        processMap(requestMap, expressionHandler.getExpressionParser());
    }

    /**
     * Turns a bare role name into expression text, so USER becomes hasRole('ROLE_USER'); a null
     * role fails the assertion with IllegalArgumentException.
     */
    private static String hasRole(String role) {
        Assert.notNull(role, "role cannot be null");
        if (role.startsWith("ROLE_")) {
            throw new IllegalArgumentException("role should not start with 'ROLE_' since it is automatically inserted. Got '" + role + "'");
        }
        return "hasRole('ROLE_" + role + "')";
    }

    /**
     * 重载父类的方法，加入旧的SecurityMeta
     */
    @Override
    public Collection<ConfigAttribute> getAllConfigAttributes() {
        // A set is used so that an attribute present in both sources appears only once.
        Set<ConfigAttribute> allAttributes = new HashSet<ConfigAttribute>();
        Collection<ConfigAttribute> ownAttributes = super.getAllConfigAttributes();
        if (ownAttributes != null) {
            allAttributes.addAll(ownAttributes);
        }
        if (oldMetadataSource != null) {
            Collection<ConfigAttribute> oldAttributes = oldMetadataSource.getAllConfigAttributes();
            if (oldAttributes != null) {
                allAttributes.addAll(oldAttributes);
            }
        }
        return allAttributes;
    }

    /**
     * 重载父类的方法，加入旧的SecurityMeta
     */
    @Override
    public Collection<ConfigAttribute> getAttributes(Object object) {
        Collection<ConfigAttribute> ownAttributes;
        // The parent reads the shared map, so the read takes the lock that a reload holds while it
        // refills the map.
        synchronized (requestToExpressionAttributesMap) {
            ownAttributes = super.getAttributes(object);
        }
        // The result is always a new HashSet, so a request matched by neither source yields an
        // empty set rather than null, and attribute order is not kept.
        Set<ConfigAttribute> allAttributes = new HashSet<ConfigAttribute>();
        if (ownAttributes != null) {
            allAttributes.addAll(ownAttributes);
        }
        if (oldMetadataSource != null) {
            Collection<ConfigAttribute> oldAttributes = oldMetadataSource.getAttributes(object);
            if (oldAttributes != null) {
                allAttributes.addAll(oldAttributes);
            }
        }
        return allAttributes;
    }

    /**
     * Parses the map of request patterns and converts the values to
     * web expression attributes, parsed into Expressions.
     * The shared static map is replaced in place, so the map handed to the parent stays current.
     *
     * @param requestMap the request patterns mapped to unparsed expressions
     * @return the map with the parsed expressions
     */
    private static LinkedHashMap<RequestMatcher, Collection<ConfigAttribute>> processMap(LinkedHashMap<RequestMatcher, Collection<ConfigAttribute>> requestMap, ExpressionParser parser) {
        // The new table is built here first, so a parse failure below throws before the shared map
        // is touched and the previous rules remain.
        LinkedHashMap<RequestMatcher, Collection<ConfigAttribute>> tempRequestToExpressionAttributesMap = Maps.newLinkedHashMap();
        Assert.notNull(parser, "SecurityExpressionHandler returned a null parser object");

        for (Map.Entry<RequestMatcher, Collection<ConfigAttribute>> entry : requestMap.entrySet()) {
            RequestMatcher request = entry.getKey();
            // Each entry must carry exactly one attribute; reloadRequestMap always builds it with
            // createList of a single string.
            Assert.isTrue(entry.getValue().size() == 1, "Expected a single expression attribute for " + request);
            ArrayList<ConfigAttribute> attributes = new ArrayList<>(1);
            String expression = entry.getValue().toArray(new ConfigAttribute[1])[0].getAttribute();
            logger.debug("Adding web access control expression '" + expression + "', for " + request);
            AbstractVariableEvaluationContextPostProcessor postProcessor = createPostProcessor(request);
            try {
                attributes.add(new WebExpressionConfigAttribute(parser.parseExpression(expression), postProcessor));
            } catch (ParseException e) {
                // A malformed expression, such as one built from a role containing a quote, ends
                // the whole reload with IllegalArgumentException.
                throw new IllegalArgumentException("Failed to parse expression '" + expression + "'");
            }
            tempRequestToExpressionAttributesMap.put(request, attributes);
        }
        // clear and putAll run under the map's lock, so a request checked meanwhile waits for the
        // whole new table.
        synchronized (requestToExpressionAttributesMap) {
            requestToExpressionAttributesMap.clear();
            requestToExpressionAttributesMap.putAll(tempRequestToExpressionAttributesMap);
        }
        // Returns the shared map, not the temporary one; the constructor relies on this so the
        // parent keeps a reference that later reloads update.
        return requestToExpressionAttributesMap;
    }

    /**
     * Creates the post processor for the given request matcher.
     *
     * @return a post processor which will be applied to the expression evaluation
     * context before use.
     */
    private static AbstractVariableEvaluationContextPostProcessor createPostProcessor(Object request) {
        // Only matchers that can extract variables from the request get a post processor, which
        // exposes those variables to the expression's evaluation context; any other matcher gets
        // null.
        if (request instanceof RequestVariablesExtractor) {
            return new ExpressionBasedFilterInvocationSecurityMetadataSource.RequestVariablesExtractorEvaluationContextPostProcessor(
                    (RequestVariablesExtractor) request);
        }
        return null;
    }
}
