/*
 * Three paths, user/test, admin/test and other/test, return the same nested TestBean as the
 * response body. The current Authentication is read and discarded, so access to these paths
 * depends only on the rules of the security filter chain.
 */
package ralbero.apiGateway.web;

import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class TestOauth2Controller {
  @RequestMapping(value = {"user/test", "admin/test"})
  public TestBean test(){
    SecurityContextHolder.getContext().getAuthentication();
    return getTestBean();
  }

  @RequestMapping("other/test")
  public TestBean otherTest(){
    SecurityContextHolder.getContext().getAuthentication();
    return getTestBean();
  }

  /**
   * Builds an outer bean (id 10) that holds an inner bean (id 15); the inner bean's own nested
   * bean is left unset.
   */
  private TestBean getTestBean() {
    TestBean outerBean = new TestBean();
    outerBean.setId(10);
    outerBean.setText("outer bean");
    TestBean innerBean = new TestBean();
    outerBean.setTestBean(innerBean);
    innerBean.setId(15);
    innerBean.setText("inner bean");
    return outerBean;
  }
}
