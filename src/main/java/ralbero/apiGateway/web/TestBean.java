/*
 * Holds an id, a text and a nested bean of the same type; the tests expect it serialized two
 * levels deep, with the inner bean's testBean null.
 */
package ralbero.apiGateway.web;

/**
 * The bean that TestOauth2Controller answers as JSON.
 */
public class TestBean {

    private Integer id;

    private String text;

    private TestBean testBean;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public TestBean getTestBean() {
        return testBean;
    }

    public void setTestBean(TestBean testBean) {
        this.testBean = testBean;
    }
}
