/*
 * Endpoints that exercise Redis-based counting. Two run the Lua counter script against a key made
 * from a URL plus the current time window, one printing the result; the third calls
 * RedisRateLimiter.acquire 266 times in a row for one URL.
 */
package ralbero.apiGateway.web;

import java.util.Arrays;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.data.redis.core.script.RedisScript;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import ralbero.apiGateway.utils.RedisRateLimiter;

@RestController
public class TestRateLimitController {
  @Autowired
  @Qualifier("luaCounterScript")
  RedisScript<Long> redisScript;

  @Autowired
  StringRedisTemplate redisTemplate;

  @Autowired
  RedisRateLimiter redisRateLimiter;

  @RequestMapping("/testLua")
  public String testLua(){
    String url = "http://localhost:8080/hello";
    String limit = "100";
    Integer timeUnit = 60;

    //限流key 以时间
    Long execute = redisTemplate.execute(redisScript, Arrays.asList(url + (System.currentTimeMillis() / 1000 / timeUnit)), limit, timeUnit.toString());

    System.out.println(execute);
    return "test";
  }

  @RequestMapping("/helloLua")
  public String test(){
    String url = "http://localhost:8080/hello";
    String limit = "100";
    Integer timeUnit = 60;

    //限流key 以时间
    redisTemplate.execute(redisScript, Arrays.asList(url + (System.currentTimeMillis() / 1000 / timeUnit)), limit, timeUnit.toString());

    return "test";
  }

  @RequestMapping("/helloLua2")
  public String test2(){
    String url = "http://localhost:8080/hello";
    // All 266 calls use the same URL, so each printed value reflects the count built up by the
    // calls before it.
    for(int i = 0;i<266;i++){
      System.out.println(redisRateLimiter.acquire(url));
    }

    return "test2";
  }
}
