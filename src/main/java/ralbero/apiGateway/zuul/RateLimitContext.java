/*
 * Caches per-client API limits in memory, keyed by "clientId:apiDefineId", from the tables
 * gateway_client_config_relation and gateway_rate_limit. Each relation row may point to a rate
 * limit and a times limit, and both are resolved to rows of gateway_rate_limit and kept in two
 * maps with the same key. refresh rebuilds both maps and swaps them in; singleSaveOrUpdate reloads
 * one relation into the current maps, and singleDelete drops one key from both.
 */
package ralbero.apiGateway.zuul;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

import ralbero.gateway.model.GatewayClientConfigRelation;
import ralbero.gateway.model.GatewayRateLimit;
import ralbero.utils.Lang;

@Component
public class RateLimitContext {
  //clientId+apiDefine  rateLimitId
  public Map<String, GatewayRateLimit> rateLimitMap;
  //clientId+apiDefine  timeLimitId
  public Map<String,GatewayRateLimit> timesLimitMap;

  @Autowired
  JdbcTemplate jdbcTemplate;

  /**
   * Runs after injection, so jdbcTemplate is set; a database error here makes bean creation fail.
   */
  @PostConstruct
  public void init(){
    System.out.println("开始初始化RateLimitContext=======");
    refresh();
  }

  public void refresh(){
    System.out.println("开始刷新RateLimitContext=======");
    // Fills fresh maps instead of clearing the live ones, so lookups keep the old maps until both
    // new ones are complete.
    Map<String, GatewayRateLimit> rateLimitMap = new ConcurrentHashMap<>();
    Map<String,GatewayRateLimit> timesLimitMap = new ConcurrentHashMap<>();
    List<GatewayClientConfigRelation> gatewayClientConfigRelations = jdbcTemplate.query("select * from gateway_client_config_relation", new BeanPropertyRowMapper<>(GatewayClientConfigRelation.class));
    List<GatewayRateLimit> gatewayRateLimitList = jdbcTemplate.query("select * from gateway_rate_limit", new BeanPropertyRowMapper<>(GatewayRateLimit.class));
    // Indexes limits by id so each relation resolves without another query; if two rows shared an
    // id, the later one would win.
    Map<String,GatewayRateLimit> gatewayRateLimitMap = new HashMap<>();
    for (GatewayRateLimit gatewayRateLimit : gatewayRateLimitList) {
      gatewayRateLimitMap.put(gatewayRateLimit.getId(),gatewayRateLimit);
    }

    for (GatewayClientConfigRelation gatewayClientConfigRelation : gatewayClientConfigRelations) {
      // Adds an entry only when the relation's id finds a limit that Lang.isEmpty does not count
      // as empty; e.g. client "c1" and API "a7" give the key "c1:a7" in both maps.
      if(!Lang.isEmpty(gatewayRateLimitMap.get(gatewayClientConfigRelation.getRateLimitId()))){
          rateLimitMap.put(gatewayClientConfigRelation.getClientId() + ":"
                  + gatewayClientConfigRelation.getApiDefineId(), gatewayRateLimitMap.get(gatewayClientConfigRelation.getRateLimitId()));
      }
      if(!Lang.isEmpty(gatewayRateLimitMap.get(gatewayClientConfigRelation.getTimeLimitId()))){
          timesLimitMap.put(gatewayClientConfigRelation.getClientId() + ":"
                  + gatewayClientConfigRelation.getApiDefineId(), gatewayRateLimitMap.get(gatewayClientConfigRelation.getTimeLimitId()));
      }
    }
    // Both fields are replaced one after the other, so a reader between the two assignments sees a
    // new rate map with the old times map.
    this.rateLimitMap = rateLimitMap;
    this.timesLimitMap = timesLimitMap;
  }

  public void singleSaveOrUpdate(String configId){
    // queryForObject throws when no relation has this id, and then neither map changes.
    GatewayClientConfigRelation gatewayClientConfigRelation = jdbcTemplate.queryForObject("select * from gateway_client_config_relation where id =?", new Object[]{configId}, new BeanPropertyRowMapper<>(GatewayClientConfigRelation.class));
    String key = gatewayClientConfigRelation.getClientId() + ":"
            + gatewayClientConfigRelation.getApiDefineId();

    String rateLimitId = gatewayClientConfigRelation.getRateLimitId();
    // An empty rate-limit id removes any cached entry, so a cleared limit stops applying to this
    // client and API.
    if(Lang.isEmpty(rateLimitId)){
      rateLimitMap.remove(key);
    }else{
      // A non-empty id with no matching limit row throws here; the times-limit update then does
      // not run.
      GatewayRateLimit rateLimit = jdbcTemplate.queryForObject("select * from gateway_rate_limit where id =?", new Object[]{rateLimitId}, new BeanPropertyRowMapper<>(GatewayRateLimit.class));
      rateLimitMap.put(key,rateLimit);
    }
    String timeLimitId = gatewayClientConfigRelation.getTimeLimitId();
    if(Lang.isEmpty(timeLimitId)){
      timesLimitMap.remove(key);
    }else{
      // If this lookup throws, the rate-limit change made above stays in place.
      GatewayRateLimit timeLimit = jdbcTemplate.queryForObject("select * from gateway_rate_limit where id =?", new Object[]{timeLimitId}, new BeanPropertyRowMapper<>(GatewayRateLimit.class));
      timesLimitMap.put(key,timeLimit);
    }
  }

  /**
   * Takes the composite key, not a relation id as singleSaveOrUpdate does; a key missing from
   * either map leaves that map unchanged.
   */
  public void singleDelete(String key){
      if(timesLimitMap.containsKey(key)) timesLimitMap.remove(key);
      if(rateLimitMap.containsKey(key)) rateLimitMap.remove(key);
  }

}
