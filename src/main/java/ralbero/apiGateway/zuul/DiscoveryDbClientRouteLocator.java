/*
 * Extends Zuul's discovery route locator so that each route refresh also reads the enabled rows of
 * gateway_api_define and adds them to the routes that configuration and service discovery give the
 * parent locator. setDataSource must be called before the first refresh, since the query runs
 * through the JdbcTemplate it creates.
 */
package ralbero.apiGateway.zuul;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.springframework.cloud.client.discovery.DiscoveryClient;
import org.springframework.cloud.netflix.zuul.filters.ZuulProperties;
import org.springframework.cloud.netflix.zuul.filters.ZuulProperties.ZuulRoute;
import org.springframework.cloud.netflix.zuul.filters.discovery.DiscoveryClientRouteLocator;
import org.springframework.cloud.netflix.zuul.filters.discovery.ServiceRouteMapper;
import org.springframework.jdbc.core.JdbcTemplate;

import ralbero.utils.Lang;

/**
 * @program: apiGateway
 * @description: 路由除了配置和服务发现，还从数据库中加载
 **/
public class DiscoveryDbClientRouteLocator extends DiscoveryClientRouteLocator {

    /**
     * Run again on every call to locateRoutes, so enabling or disabling a row takes effect only at
     * the next refresh.
     */
    private final static String sql = "select * from gateway_api_define  where enabled = true ";

    private JdbcTemplate jdbcTemplate;

    public DiscoveryDbClientRouteLocator(String servletPath, DiscoveryClient discovery, ZuulProperties properties, ServiceRouteMapper serviceRouteMapper) {
        super(servletPath, discovery, properties, serviceRouteMapper);
    }

    public void setDataSource(DataSource dataSource) {
        this.jdbcTemplate = new JdbcTemplate(dataSource);
    }

    /**
     * 每次刷新路由时重新读取数据库：每个启用的行成为一个路由，路由id即行id
     */
    @Override
    protected LinkedHashMap<String, ZuulRoute> locateRoutes() {
        LinkedHashMap<String, ZuulRoute> routesMap = super.locateRoutes();
        List<Map<String, Object>> results = jdbcTemplate.queryForList(sql);
        for (Map<String, Object> result : results) {
            // A row with no path, or with neither url nor service id, has nowhere to route to.
            if (Lang.isEmpty(result.get("path")) || (Lang.isEmpty(result.get("url")) && Lang.isEmpty(result.get("service_id")))) {
                continue;
            }
            ZuulRoute zuulRoute = new ZuulRoute();
            zuulRoute.setId(result.get("id").toString());
            zuulRoute.setPath(result.get("path").toString());
            zuulRoute.setUrl((String) result.get("url"));
            zuulRoute.setServiceId((String) result.get("service_id"));
            // Keyed by path, so a row replaces any configured or discovered route with the same
            // path, and of two rows with one path the later one in the result wins.
            routesMap.put(zuulRoute.getPath(), zuulRoute);
        }
        return routesMap;
    }
}
