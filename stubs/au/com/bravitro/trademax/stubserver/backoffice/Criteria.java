// Stand-in for the back-office databases' queries: what a back-office call's arguments select.
package au.com.bravitro.trademax.stubserver.backoffice;

import com.dionglobal.trademax.shared.EntityDescriptor;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Stream;

/**
 * What the arguments of a back-office call select, read by their types: account ids (one, or a set)
 * select the entities of those accounts, account sources the accounts of those sources; a text selects the entities that hold it, a list
 * of texts (codes of advisers, branches, accounts) or of advisers' or branches' ids the entities that hold one of them as a value; a whole number in
 * first place selects by an id or number; the first date is the earliest, the second the latest;
 * a request or filter entity selects by the values it sets, a side the entities of that side; an int last or after a text is the most
 * rows wanted. Flags, other enums and amounts select nothing.
 */
final class Criteria {

    final List<String> accounts = new ArrayList<>();
    final List<String> texts = new ArrayList<>();
    final List<Object> numbers = new ArrayList<>();
    final List<EntityDescriptor> filters = new ArrayList<>();
    /** The account sources an account search is restricted to. */
    final List<String> sources = new ArrayList<>();
    /** Per list of codes given, the codes: an entity holds one of each. */
    final List<List<String>> choices = new ArrayList<>();
    /** The names under which entities hold a request's field: an order its security as "secCode", its side as "buySellDescr". */
    private static final Map<String, List<String>> HELD_AS = Map.of("security", List.of("secCode"), "exchange", List.of("exchCode"),
            "buySellType", List.of("buySellDescr"), "orderStatusType", List.of("orderStatusDescr"), "adviserCodes", List.of("adviserCode", "advisorCode"),
            "branches", List.of("branch", "branchCode"));
    Date from;
    Date to;
    int limit = Integer.MAX_VALUE;

    static Criteria of(final Class<?>[] types, final Object[] args) {
        final Criteria criteria = new Criteria();
        for (int i = 0; i < args.length; i++) {
            final Object arg = args[i];
            if (arg == null && i == 0 && types[i] != null && types[i].getSimpleName().equals("AccountIdProxy")) {
                // No account to look up selects only what belongs to no one account; after an organisation, branches and advisers it narrows nothing.
                criteria.accounts.add("");
            } else if (types[i] == int.class && i > 0 && (i == args.length - 1 || types[i - 1] == String.class)) {
                if ((Integer) arg > 0)
                    criteria.limit = (Integer) arg;
            } else if (arg instanceof Date) {
                if (criteria.from == null && i < args.length - 1 && types[i + 1] == Date.class)
                    criteria.from = (Date) arg;
                else if (criteria.from == null && criteria.to == null && (i == 0 || types[i - 1] != Date.class))
                    criteria.from = (Date) arg;
                else
                    criteria.to = (Date) arg;
            } else if (arg instanceof String) {
                final String text = ((String) arg).trim();
                if (!text.isEmpty() && !text.matches("(?i)all|any|\\*|\\d{1,4}[-/]\\d{1,2}[-/]\\d{1,4}.*"))
                    criteria.texts.add(text.toLowerCase());
            } else if (arg instanceof Enum && arg.getClass().getSimpleName().equals("SideTypeProxy")) {
                final EntityDescriptor side = new EntityDescriptor(arg.getClass().getName());
                side.getProperties().put("side", arg);
                criteria.filters.add(side);
            } else if (arg instanceof Integer && (i == 0 || args.length <= 2)) {
                criteria.numbers.add(arg);
            } else if (arg instanceof EntityDescriptor) {
                final EntityDescriptor entity = (EntityDescriptor) arg;
                if (entity.getType().endsWith("AccountIdProxy"))
                    criteria.accounts.add(BackOfficeStore.accountNumber(entity));
                else if (!entity.getType().endsWith("IdProxy"))
                    criteria.filters.add(entity);
            } else if (arg instanceof Collection) {
                final List<String> codes = new ArrayList<>();
                for (final Object element : (Collection<?>) arg)
                    if (element instanceof EntityDescriptor && ((EntityDescriptor) element).getType().endsWith("AccountIdProxy"))
                        criteria.accounts.add(BackOfficeStore.accountNumber(element));
                    else if (element instanceof Enum && element.getClass().getSimpleName().equals("AccountSourceProxy"))
                        criteria.sources.add(((Enum<?>) element).name());
                    else if (element instanceof String && !((String) element).trim().isEmpty())
                        codes.add(((String) element).trim());
                    else if (element instanceof EntityDescriptor && ((EntityDescriptor) element).getProperties().get("adviserCode") != null)
                        codes.add(((EntityDescriptor) element).getProperties().get("adviserCode").toString());
                    else if (element instanceof EntityDescriptor && ((EntityDescriptor) element).getProperties().get("branchCode") != null)
                        codes.add(((EntityDescriptor) element).getProperties().get("branchCode").toString());
                if (!codes.isEmpty())
                    criteria.choices.add(codes);
            }
        }
        return criteria;
    }

    boolean matches(final EntityDescriptor entity) {
        final Map<String, Object> properties = entity.getProperties();
        if (!accounts.isEmpty() && !accountHolds(entity, accounts))
            return false;
        if (!sources.isEmpty() && properties.get("accountId") instanceof EntityDescriptor
                && !sources.contains(String.valueOf(((EntityDescriptor) properties.get("accountId")).getProperties().get("accountSource"))))
            return false;
        for (final String text : texts)
            if (!holdsText(properties, text, true))
                return false;
        for (final List<String> codes : choices)
            if (!holdsCode(properties, codes, true))
                return false;
        for (final Object number : numbers)
            if (properties.entrySet().stream().noneMatch(e -> e.getKey().matches("id|.*(Id|No|Number|Seq)") && BackOfficeStore.same(e.getValue(), number)))
                return false;
        if (!inRange(entity, from, to))
            return false;
        for (final EntityDescriptor filter : filters)
            if (!matchesFilter(entity, filter))
                return false;
        return true;
    }

    /** An entity of no one account belongs to every account. */
    private static boolean accountHolds(final EntityDescriptor entity, final List<String> accounts) {
        final String own = BackOfficeStore.accountNumber(entity);
        return own == null || accounts.contains(own);
    }

    /** Whether a property, or one of a nested id's, is one of the codes. */
    private static boolean holdsCode(final Map<String, Object> properties, final List<String> codes, final boolean nested) {
        for (final Object value : properties.values()) {
            if ((value instanceof String || value instanceof Number) && codes.stream().anyMatch(code -> code.equalsIgnoreCase(value.toString())))
                return true;
            if (nested && value instanceof EntityDescriptor && holdsCode(((EntityDescriptor) value).getProperties(), codes, false))
                return true;
        }
        return false;
    }

    /** Whether a text property, or one of a nested id's, holds the text. */
    private static boolean holdsText(final Map<String, Object> properties, final String text, final boolean nested) {
        for (final Object value : properties.values()) {
            if ((value instanceof String || value instanceof Number) && value.toString().toLowerCase().contains(text))
                return true;
            if (nested && value instanceof EntityDescriptor && holdsText(((EntityDescriptor) value).getProperties(), text, false))
                return true;
        }
        return false;
    }

    /** The first date an entity holds lies between the dates (the latest taken as the whole day). */
    private static boolean inRange(final EntityDescriptor entity, final Date from, final Date to) {
        if (from == null && to == null)
            return true;
        final Date date = entity.getProperties().values().stream().map(BackOfficeStore::date).filter(d -> d != null).findFirst().orElse(null);
        if (date == null)
            return true;
        if (from != null && date.before(from))
            return false;
        if (to != null) {
            final Calendar end = Calendar.getInstance();
            end.setTime(to);
            end.add(Calendar.DAY_OF_MONTH, 1);
            return date.before(end.getTime());
        }
        return true;
    }

    private static boolean matchesFilter(final EntityDescriptor entity, final EntityDescriptor filter) {
        final Map<String, Object> properties = entity.getProperties();
        Date from = null;
        Date to = null;
        for (final Map.Entry<String, Object> entry : filter.getProperties().entrySet()) {
            final String name = entry.getKey();
            final Object wanted = entry.getValue();
            if (wanted == null || wanted instanceof Boolean || wanted instanceof Collection && ((Collection<?>) wanted).isEmpty() || wanted instanceof Map
                    || name.matches("id|mode|version") || wanted instanceof String && ((String) wanted).trim().isEmpty()
                    || wanted instanceof Enum && ((Enum<?>) wanted).name().equals("ALL"))
                continue;
            if (wanted instanceof Date) {
                if (name.matches("(?i).*(from|start).*"))
                    from = (Date) wanted;
                else if (name.matches("(?i).*(to|end|until).*"))
                    to = (Date) wanted;
                continue;
            }
            if (name.matches("account(Id|Number|No|Code)s?")) {
                final List<String> accounts = new ArrayList<>();
                for (final Object account : wanted instanceof Collection ? (Collection<?>) wanted : List.of(wanted))
                    accounts.add(account instanceof EntityDescriptor ? BackOfficeStore.accountNumber(account) : account.toString());
                if (!accountHolds(entity, accounts))
                    return false;
                continue;
            }
            // "security" selects by "securityCode" where the entity has only that, or by a name of HELD_AS.
            final String held = Stream.concat(Stream.of(name, name + "Code"), HELD_AS.getOrDefault(name, List.of()).stream()).filter(properties::containsKey)
                    .findFirst().orElse(null);
            if (held == null)
                continue;
            final Object value = properties.get(held);
            final Object comparison = filter.getProperties().get("comparisonType");
            if (wanted instanceof Number && value instanceof Number && comparison instanceof Enum) {
                final int order = new BigDecimal(value.toString()).compareTo(new BigDecimal(wanted.toString()));
                if (!(((Enum<?>) comparison).name().equals("GREATER_THAN") ? order > 0 : ((Enum<?>) comparison).name().equals("LESS_THAN") ? order < 0 : order == 0))
                    return false;
            } else if (!selects(value, wanted)) {
                return false;
            }
        }
        return inRange(entity, from, to);
    }

    /**
     * Whether a held value is what a request field wants: a text it holds, one of a list, a value that a wanted code or
     * exchange sets (none set selects all), else an equal value.
     */
    private static boolean selects(final Object value, final Object wanted) {
        if (wanted instanceof Collection)
            return ((Collection<?>) wanted).stream().anyMatch(each -> each instanceof EntityDescriptor ? selects(value, each) : BackOfficeStore.same(value, each));
        if (wanted instanceof EntityDescriptor && !(value instanceof EntityDescriptor))
            return ((EntityDescriptor) wanted).getProperties().values().stream().allMatch(Objects::isNull)
                    || ((EntityDescriptor) wanted).getProperties().values().stream().anyMatch(each -> each != null && BackOfficeStore.same(value, each));
        if (wanted instanceof String)
            return value != null && value.toString().toLowerCase().contains(((String) wanted).trim().toLowerCase());
        return BackOfficeStore.same(value, wanted);
    }
}
