/*
 * Serves GET /login with the view "/login/loginPage"; it also reads the shared
 * FilterSecurityInterceptor from the static OAuth2 HttpSecurity and discards it.
 */
package ralbero.apiGateway.web;

import org.springframework.security.web.access.intercept.FilterSecurityInterceptor;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

import ralbero.apiGateway.config.OAuth2ServerConfig;

@Controller
@RequestMapping("login")
public class LoginCtrl {
  @RequestMapping(method = RequestMethod.GET)
  public String loginPage() {
    OAuth2ServerConfig.oauthHttpSecurity.getSharedObject(FilterSecurityInterceptor.class);
    return "/login/loginPage";
  }
}
