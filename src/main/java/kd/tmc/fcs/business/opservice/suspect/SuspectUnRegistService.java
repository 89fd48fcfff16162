/*
 * Removes a suspect rule set from its destination bill type by rebuilding the operation rule sets
 * from the remaining enabled sets on that bill type. If no other set remains, both
 * "SuspectRepeatGen" and "SuspectRepeatCtrl" are deleted. Otherwise, the check operations of all
 * remaining sets, and the landing operations of those whose control type is not WARNING, are
 * merged without duplicates and saved again. Each record's changes run in a new transaction that
 * is rolled back and rethrown on failure.
 */
package kd.tmc.fcs.business.opservice.suspect;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.OpBizRuleSetServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fcs.common.enums.SuspectCtrlTypeEnum;

/**
 * 疑点规则注销
 */
public class SuspectUnRegistService extends AbstractTmcBizOppService {

    @Override
    public List<String> getSelector() {
        List<String> sic = super.getSelector();
        sic.add("destentity");
        sic.add("ctrltype");
        sic.add("checkop");
        sic.add("landingop");
        sic.add("enable");
        return sic;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        for(DynamicObject dataEntity : dataEntities){
            String entityNumber = dataEntity.getDynamicObject("destentity").getString("number");
            // Other sets are matched on the destination entity's number, then limited to enabled
            // ones.
            QFilter filter = new QFilter("destentity","=",entityNumber);
            filter.and("enable","=","1");
            // Excluding the record being unregistered means its own operations drop out of the
            // rebuilt rule sets.
            filter.and("id","!=",dataEntity.getPkValue());
            // Only id, control type and the two operation strings are loaded, through the cache.
            Map<Object, DynamicObject> otherSets = BusinessDataServiceHelper.loadFromCache("fcs_suspectset",
                    "id,ctrltype,checkop,landingop",
                    new QFilter[]{filter});
            try(TXHandle tx = TX.requiresNew()){
                try {
                    if(otherSets.isEmpty()){
                        OpBizRuleSetServiceHelper.deleteOpBizRuleSet(entityNumber, "SuspectRepeatGen");
                        OpBizRuleSetServiceHelper.deleteOpBizRuleSet(entityNumber, "SuspectRepeatCtrl");
                    }else{
                        // Sets merge the operations of several rule sets, so an operation listed
                        // twice is saved only once.
                        Set<String> landingOP = new HashSet<>(4);
                        Set<String> checkOP = new HashSet<>(4);
                        for(DynamicObject suspectSet : otherSets.values()){
                            // Sets with the WARNING control type add their check operations but no
                            // landing operations.
                            if(!SuspectCtrlTypeEnum.WARNING.getValue().equals(suspectSet.getString("ctrltype")))
                                landingOP.addAll(Arrays.stream(suspectSet.getString("landingop").replaceFirst(",","").split(",")).collect(Collectors.toSet()));
                            checkOP.addAll(Arrays.stream(suspectSet.getString("checkop").replaceFirst(",","").split(",")).collect(Collectors.toSet()));
                        }
                        // With no landing ops left, the SuspectRepeatCtrl set is removed.
                        // SuspectRepeatGen is always rewritten.
                        if(EmptyUtil.isNoEmpty(landingOP))
                            OpBizRuleSetServiceHelper.saveOpBizRuleSet(entityNumber, "SuspectRepeatCtrl", new ArrayList<>(landingOP));
                        else
                            OpBizRuleSetServiceHelper.deleteOpBizRuleSet(entityNumber, "SuspectRepeatCtrl");
                        OpBizRuleSetServiceHelper.saveOpBizRuleSet(entityNumber, "SuspectRepeatGen", new ArrayList<>(checkOP));
                    }
                } catch (Throwable e) {
                    // Any failure while deleting or saving rolls back this record's rule set
                    // changes and ends the operation.
                    tx.markRollback();
                    throw e;
                }

            }
        }
    }

}
