// Stand-in for the host platform: the base library's operation validator plug-in.
package kd.tmc.fbp.business.validate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.ExtendedDataEntity;

public abstract class AbstractTmcBizOppValidator {

    private final Map<ExtendedDataEntity, List<String>> errorMessages = new LinkedHashMap<>();
    private final Option option = new Option();

    /**
     * The fields to load; a new list each time, so a subclass may add to it.
     */
    public List<String> getSelector() {
        List<String> selector = new ArrayList<>();
        selector.add("id");
        return selector;
    }

    public abstract void validate(ExtendedDataEntity[] dataEntities);

    public void addErrorMessage(ExtendedDataEntity entity, String message) {
        errorMessages.computeIfAbsent(entity, k -> new ArrayList<>()).add(message);
    }

    /**
     * The messages added, by entity, for the host to read.
     */
    public Map<ExtendedDataEntity, List<String>> getErrorMessages() {
        return errorMessages;
    }

    public Option getOption() {
        return option;
    }

    /**
     * Set by the host: the operation's variables.
     */
    public void setVariables(Map<String, String> variables) {
        option.variables = variables;
    }

    /**
     * The options of the operation being validated.
     */
    public static class Option {

        private Map<String, String> variables = new HashMap<>();

        public Map<String, String> getVariables() {
            return variables;
        }
    }
}
