/*
 * Payload-free application event, published to mark a refresh of security metadata.
 */
package ralbero.apiGateway.event;

import org.springframework.context.ApplicationEvent;

public class SecurityMetadataSourceRefreshedEvent extends ApplicationEvent {

    public SecurityMetadataSourceRefreshedEvent() {
        super("reflush");
    }

}
