/*
 * Gson-mapped model of the auto-service offer: the list of services together with an availability
 * flag and a message key, all held in final fields set once by the constructors. Service carries
 * one offer's details and defines value equality over most of them.
 */
package ch.sbb.prail.backend.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class AutoService implements Serializable {
    @SerializedName("auto_services")
    public final List<Service> services;

    @SerializedName("auto_services_available")
    public final boolean autoServicesAvailable;

    @SerializedName("auto_services_available_message_key")
    public final String autoServicesAvailableMessagekey;

    /**
     * Stores the list reference as given, so later changes to the caller's list show through
     * services.
     */
    public AutoService(List<Service> services, boolean autoServicesAvailable, String autoServicesAvailableMessagekey) {
        this.services = services;
        this.autoServicesAvailable = autoServicesAvailable;
        this.autoServicesAvailableMessagekey = autoServicesAvailableMessagekey;
    }

    /**
     * Service is a non-static inner class, so creating one with new needs an enclosing
     * AutoService, and Java serialization of a Service also writes that enclosing instance.
     */
    public class Service implements Serializable {
        public final int id;
        public final String title;
        public final String description;

        @SerializedName("short_desc")
        public final String descriptionShort;
        public final int price;

        @SerializedName("is_group_item")
        public final boolean isGroupItem;

        @SerializedName("is_available")
        public final boolean isAvailable;

        @SerializedName("available_in_days")
        public final int availableInDays;

        @SerializedName("icon_name")
        public final String icon;

        public Service(
                int id,
                String title,
                String description,
                String descriptionShort,
                int price,
                boolean isGroupItem,
                boolean isAvailable,
                int availableInDays,
                String icon) {
            this.id = id;
            this.title = title;
            this.description = description;
            this.descriptionShort = descriptionShort;
            this.price = price;
            this.isGroupItem = isGroupItem;
            this.isAvailable = isAvailable;
            this.availableInDays = availableInDays;
            this.icon = icon;
        }

        /**
         * Compares id, price, both flags, availableInDays, title, description and
         * descriptionShort, with null-safe string checks; icon is ignored, so two services
         * differing only in icon are equal, and the getClass test keeps subclass instances from
         * ever equalling a Service.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Service service = (Service) o;

            if (id != service.id) return false;
            if (price != service.price) return false;
            if (isGroupItem != service.isGroupItem) return false;
            if (isAvailable != service.isAvailable) return false;
            if (availableInDays != service.availableInDays) return false;
            if (title != null ? !title.equals(service.title) : service.title != null) return false;
            if (description != null ? !description.equals(service.description) : service.description != null)
                return false;
            return descriptionShort != null ? descriptionShort.equals(service.descriptionShort) : service.descriptionShort == null;

        }

        @Override
        public int hashCode() {
            // Mixes the same fields as equals, in the same order, with multiplier 31, wrapping on
            // int overflow; for id 1 with null strings, zero numbers and false flags the result is
            // 1742810335.
            int result = id;
            result = 31 * result + (title != null ? title.hashCode() : 0);
            result = 31 * result + (description != null ? description.hashCode() : 0);
            result = 31 * result + (descriptionShort != null ? descriptionShort.hashCode() : 0);
            result = 31 * result + price;
            result = 31 * result + (isGroupItem ? 1 : 0);
            result = 31 * result + (isAvailable ? 1 : 0);
            result = 31 * result + availableInDays;
            return result;
        }
    }
}
