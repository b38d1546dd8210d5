/*
 * Indexes PaymentField tickets by slot and by vehicle. tickets is the slot list, indexByVehicle
 * maps each vehicle to its tickets and their slot numbers, and ticketsByIndex maps each slot
 * number to the ticket held for each vehicle. addTicket keeps all three in step. components and
 * renderers are filled by addComponent and read by slot number. The component lookups therefore
 * expect component i to belong to ticket slot i.
 */
package com.app.payment;

import com.b.permit.response.PaymentField;
import com.b.permit.response.PaymentMethod;
import com.codename1.l.aj;
import com.codename1.l.d_2;
import com.codename1.l.g_2;
import com.codename1.l.h_2;
import com.codename1.l.j;
import com.codename1.l.k;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class TicketRegistry {

    private Vector tickets = new Vector();

    /**
     * PaymentMethod to Hashtable of PaymentField to Integer slot.
     */
    private Hashtable indexByVehicle = new Hashtable();

    /**
     * Integer slot to Hashtable of PaymentMethod to PaymentField.
     */
    private Hashtable ticketsByIndex = new Hashtable();

    final Vector components = new Vector();

    final Vector renderers = new Vector();

    /**
     * Set in the constructor and only read through getLimit.
     */
    private int limit;

    public TicketRegistry(int limit) {
        this.limit = limit;
    }

    public PaymentField getTicket(int ticketIndex) {
        return (PaymentField) tickets.elementAt(ticketIndex);
    }

    /**
     * True when the slot holds a ticket, so getTicket(index) may be called.
     */
    public boolean hasField(int ticketIndex) {
        return ticketIndex >= 0 && ticketIndex < tickets.size();
    }

    /**
     * Returns a ticket of the vehicle with a non-blank min, or null. When several qualify, which
     * one comes back depends on Hashtable enumeration order.
     */
    public PaymentField findNamedTicket(PaymentMethod vehicle) {
        Hashtable ticketTypes = (Hashtable) indexByVehicle.get(vehicle);

        if (ticketTypes != null) {
            for (Enumeration en = ticketTypes.keys(); en.hasMoreElements();) {
                PaymentField ticket = (PaymentField) en.nextElement();
                if (ticket.min != null && ticket.min.trim().length() > 0) {
                    return ticket;
                }
            }
        }

        return null;
    }

    /**
     * Smallest slot above index that holds a ticket for the vehicle, or -1. With the vehicle in
     * slots 1, 4 and 6 and index 1, it returns 4.
     */
    public int findNextIndex(PaymentMethod vehicle, int index) {
        Integer nextIndex = null;

        for (Enumeration en = ticketsByIndex.keys(); en.hasMoreElements();) {
            Integer i = (Integer) en.nextElement();
            if (i.intValue() > index) {
                PaymentField ticket =
                    (PaymentField) ((Hashtable) ticketsByIndex.get(i)).get(vehicle);
                if (ticket != null) {
                    if (nextIndex == null || i.intValue() < nextIndex.intValue()) {
                        nextIndex = i;
                    }
                }
            }
		}

        return (nextIndex == null ? -1 : nextIndex.intValue());
    }

    public boolean hasTicketsFor(PaymentMethod vehicle) {
        Hashtable ticketTypeHashtable = (Hashtable) indexByVehicle.get(vehicle);
        return
            !
                (
                    ticketTypeHashtable == null || ticketTypeHashtable.isEmpty()
                )
        ;
    }

    public void addComponent(j cmp, d_2 renderer) {
        components.addElement(cmp);
        renderers.addElement(renderer);
    }

    public int getComponentCount() {
        return components.size();
    }

    public int getLimit() {
        return limit;
    }

    /**
     * Number of vehicles sharing the slot, or 0 for an unknown slot.
     */
    public int countTicketsAt(int ticketIndex) {
        Hashtable byVeh = (Hashtable) ticketsByIndex.get(new Integer(ticketIndex));
        return byVeh == null ? 0 : byVeh.size();
    }

    /**
     * True only if the slot exists and every ticket in it is entry-required with the same
     * description.
     */
    public boolean hasUniformStatusAt(int ticketIndex) {
        Hashtable byVeh = (Hashtable) ticketsByIndex.get(new Integer(ticketIndex));

        if (byVeh != null) {
            String status = null;
            for (Enumeration en = byVeh.keys(); en.hasMoreElements();) {
                Object ticket = en.nextElement();
                PaymentField ticketType = (PaymentField) byVeh.get(ticket);
                if (!ticketType.isEntryRequired()) {
                    return false;
                }

                if (status == null) {
                    status = ticketType.description;
                } else {
                    if (!status.equals(ticketType.description)) {
                        return false;
                    }
                }
            }
            return true;
        }

        return false;
    }

    /**
     * True only if the slot exists and every ticket in it has a non-null format, all equal.
     */
    public boolean hasUniformCodeAt(int ticketIndex) {
        Hashtable byVeh = (Hashtable) ticketsByIndex.get(new Integer(ticketIndex));

        if (byVeh != null) {
            boolean first = true;
            String code = null;
            for (Enumeration en = byVeh.keys(); en.hasMoreElements();) {
                Object ticket = en.nextElement();
                PaymentField ticketType = (PaymentField) byVeh.get(ticket);
                if (ticketType.format == null) {
                    return false;
                }

                if (first) {
                    code = ticketType.format;
                    first = false;
                } else {
                    if (!code.equals(ticketType.format)) {
                        return false;
                    }
                }
            }
            return true;
        }

        return false;
    }

    public j getComponent(int i) {
        return (j) components.elementAt(i);
    }

    public d_2 getRenderer(int i) {
        return (d_2) renderers.elementAt(i);
    }

    public Object getComponentValue(PaymentMethod vehicle, PaymentField ticket) {
        h_2 tf = getTextComponent(vehicle, ticket);
        return tf.H();
    }

    public String getComponentText(PaymentMethod vehicle, PaymentField ticket) {
        return getContainerComponent(vehicle, ticket).v();
    }

    public h_2 getTextComponent(PaymentMethod vehicle, PaymentField ticket) {
        return (h_2) getChildComponent(vehicle, ticket);
    }

    public aj getContainerComponent(PaymentMethod vehicle, PaymentField ticket) {
        return (aj) getChildComponent(vehicle, ticket);
    }

    /**
     * getRowAt and getLabelAt both return child b(1) of the slot's component, cast to different
     * types.
     */
    public aj getRowAt(int componentIndex) {
        return (aj) ((k) getComponent(componentIndex)).b(1);
    }

    public h_2 getLabelAt(int componentIndex) {
        return (h_2) ((k) getComponent(componentIndex)).b(1);
    }

    public d_2 getRendererAt(int componentIndex) {
        return extractRenderer(getComponent(componentIndex));
    }

    /**
     * Looks up the ticket's slot, then calls G() on child b(0) of that slot's component. The
     * vehicle and ticket must be registered, or the lookup hits null and throws.
     */
    public boolean isSelected(PaymentMethod vehicle, PaymentField ticket) {
        Hashtable ticketRow = (Hashtable) indexByVehicle.get(vehicle);
        Integer index = (Integer) ticketRow.get(ticket);
        return
            ((g_2) ((k) components.elementAt(index.intValue())).b(0))
                .G()
        ;
    }

    /**
     * getContainerOf answers null for an unregistered vehicle or ticket, and b(1) is then called
     * on null. getComponentValue, getComponentText and the two component getters all depend on
     * this.
     */
    private j getChildComponent(PaymentMethod vehicle, PaymentField ticket) {
        k parent = getContainerOf(vehicle, ticket);
      return parent.b(1);
    }

    /**
     * Gets global list index of ticket for the needed vehicle
     * 
     * @param vehicle vehicle to query ticket
     * @param ticket needed ticket
     * @return index of the ticket or -1, if not found
     */
    public int indexOfTicket(PaymentMethod vehicle, PaymentField ticket) {
        Hashtable byVeh = (Hashtable) indexByVehicle.get(vehicle);
        if (byVeh == null) {
            return -1;
        } else {
            Integer index = (Integer) byVeh.get(ticket);
            return (index == null) ? -1 : index.intValue();
        }
    }

    private k getContainerOf(PaymentMethod vehicle, PaymentField ticket) {
        Hashtable byVeh = (Hashtable) indexByVehicle.get(vehicle);
        if (byVeh == null) {
            return null;
        } else {
            Integer index = (Integer) byVeh.get(ticket);
            if (index == null) {
                return null;
            }

            return (k) components.elementAt(index.intValue());
        }
    }

    public d_2 getRendererOf(PaymentMethod vehicle, PaymentField ticket) {
        k ctnr = getContainerOf(vehicle, ticket);

        return extractRenderer(ctnr);
    }

    /**
     * Returns the component's child 0's child 0 when it is a d_2, and otherwise null, including
     * for a null component.
     */
    private d_2 extractRenderer(j ctnr) {
        if (ctnr != null && ctnr instanceof k) {
            j rowsRef = ((k) ctnr).b(0);
            if (rowsRef instanceof k) {
                j renderer = ((k) rowsRef).b(0);
                if (renderer instanceof d_2) {
                    return (d_2) renderer;
                }
            }
        }

        return null;
    }

    /**
     * Slot numbers here are the same as component indexes, since components are kept parallel to
     * slots.
     */
    public PaymentField getTicketAt(PaymentMethod vehicle, int componentIndex) {
        Hashtable byVeh =
            (Hashtable) ticketsByIndex.get(new Integer(componentIndex));
        if (byVeh != null) {
            return (PaymentField) byVeh.get(vehicle);
        }

        return null;
    }

    /**
     * Registers the ticket for the vehicle and returns its new slot, or -1 when an existing slot
     * was reused.
     */
    public int addTicket(PaymentMethod vehicle, PaymentField ticket) {
        Hashtable ticketTable;

        ticketTable = (Hashtable) indexByVehicle.get(vehicle);

        int index = -1;
        if (ticketTable == null) {
            ticketTable = new Hashtable();
            indexByVehicle.put(vehicle, ticketTable);
        } else {
            // Finds the highest slot the vehicle already uses, or -1, so reuse is only searched
            // after it.
            for (Enumeration en = ticketTable.keys(); en.hasMoreElements();) {
                Object key = en.nextElement();
                Integer v = (Integer) ticketTable.get(key);
                if (v.intValue() > index) {
                	index = v.intValue();
                }
            }
        }

        // Reuses the first later slot whose ticket sameAs this one. If the vehicle has slots 0 and
        // 2 and a matching ticket sits only in slot 1, a new slot is appended instead. On reuse,
        // both maps key the new ticket object while tickets keeps the old one.
        for (int j = index + 1; j < tickets.size(); j++) {
            PaymentField t = (PaymentField) tickets.elementAt(j);
            if (t.sameAs(ticket)) {
                ticketTable.put(ticket, new Integer(j));
                ((Hashtable) ticketsByIndex.get(new Integer(j))).put(vehicle, ticket);
                return -1;
            }
        }

        // No match, so the ticket is appended and the new slot number is the list's last index.
        tickets.addElement(ticket);

        Integer tIndex = new Integer(tickets.size() - 1);
        ticketTable.put(ticket, tIndex);

        Hashtable byVeh = new Hashtable();
        byVeh.put(vehicle, ticket);
        ticketsByIndex.put(tIndex, byVeh);
     
        return tIndex.intValue();
    }

}
