/*
 * Validates repeat-control registrations on save, adding errors to the entity and continuing so
 * that all problems are reported together. At least one of isrepeat and isctrlamt must be on. With
 * isctrlamt, each collection-rule row in entryentity is checked for a valid rule pair and for the
 * required single or multi-amount field on the source and target sides. Through checkIsRight, each
 * row's amount field must also be a decimal whose level matches its rule. Subentry rows with a
 * related target entity get the same decimal and level checks against the parent row's targetrule.
 */
package kd.tmc.fcs.business.validate.repeatctrl;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.DecimalProp;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;

public class RepeatCtrlRegistValidator extends AbstractTmcBizOppValidator {

    /**
     * Every field read below, including the row seq used in messages, must be listed here so the
     * entity arrives with those values loaded.
     */
    @Override
    public List<String> getSelector() {
        List<String> list = super.getSelector();
        list.add("ctrlentity");
        list.add("opreat");
        list.add("isload");
        list.add("entryentity");
        list.add("subentryentity");
        list.add("isrepeat");
        list.add("isctrlamt");
        list.add("srcentity");
        list.add("srcrule");
        list.add("issrcmulamt");
        list.add("srcmulamt_tag");
        list.add("srcamtfield");
        list.add("targetrule");
        list.add("istargetmulamt");
        list.add("targetmulamt_tag");
        list.add("targetamtfield");
        list.add("othertargetentity");
        list.add("othertargetamtfield");
        list.add("isothermulamt");
        list.add("othermulamt_tag");
        list.add("enable");
        list.add("entryentity.seq");
        list.add("subentryentity.seq");
        return list;
    }

    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            boolean isRepeat = dataEntity.getBoolean("isrepeat");
            boolean isCtrlAmt = dataEntity.getBoolean("isctrlamt");
            // Both switches off is rejected outright; the amount checks below still run only when
            // isctrlamt is on.
            if (!isRepeat && !isCtrlAmt) {
                this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("防重推和防超额至少选一个打开。" ,"RepeatCtrlRegistValidator_2", "tmc-fcs-business", new Object[0]));
            }
            if (isCtrlAmt) {
                DynamicObjectCollection entryEntitys = dataEntity.getDynamicObjectCollection("entryentity");
                // An empty collection is reported but does not stop processing; the loop below
                // then simply runs zero times.
                if (EmptyUtil.isEmpty(entryEntitys)) {
                    this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("请录入【防超额设置】的采集规则。" ,"RepeatCtrlRegistValidator_3", "tmc-fcs-business", new Object[0]));
                }
                for (DynamicObject entryRow : entryEntitys) {
                    String srcRule = entryRow.getString("srcrule");
                    String targetRule = entryRow.getString("targetrule");
                    // Summing the source body while matching target rows one by one is the one
                    // rule pair rejected here.
                    if ("EntrySum".equals(srcRule) && "EntrySingle".equals(targetRule)) {
                        this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("源单采集规则【单据体合计】与目标单采集规则【单据体逐一】配置有误，请重新选择有效的采集规则。" ,"RepeatCtrlRegistValidator_4", "tmc-fcs-business", new Object[0]));
                    }
                    // The multi-amount flag decides which field is required: the tag when set, the
                    // plain amount field when not; the target side below follows the same pattern.
                    if (entryRow.getBoolean("issrcmulamt")) {
                        if (EmptyUtil.isEmpty(entryRow.getString("srcmulamt_tag"))) {
                            this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("请维护源单多金额采集。" ,"RepeatCtrlRegistValidator_5", "tmc-fcs-business", new Object[0]));
                        }
                    } else {
                        if (EmptyUtil.isEmpty(entryRow.getString("srcamtfield"))) {
                            this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("请维护源单金额字段。" ,"RepeatCtrlRegistValidator_8", "tmc-fcs-business", new Object[0]));
                        }
                    }
                    if (entryRow.getBoolean("istargetmulamt")) {
                        if (EmptyUtil.isEmpty(entryRow.getString("targetmulamt_tag"))) {
                            this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("请维护目标单多金额采集。" ,"RepeatCtrlRegistValidator_6", "tmc-fcs-business", new Object[0]));
                        }
                    } else {
                        if (EmptyUtil.isEmpty(entryRow.getString("targetamtfield"))) {
                            this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("请维护目标单金额字段。" ,"RepeatCtrlRegistValidator_9", "tmc-fcs-business", new Object[0]));
                        }
                    }
                    // Source fields are resolved against the bill in srcentity and target fields
                    // against ctrlentity, both read from the header.
                    checkIsRight(extendedDataEntity, entryRow, "srcrule", "srcamtfield", "srcentity");
                    checkIsRight(extendedDataEntity, entryRow, "targetrule", "targetamtfield", "ctrlentity");
                    DynamicObjectCollection subEntry = entryRow.getDynamicObjectCollection("subentryentity");
                    if (EmptyUtil.isNoEmpty(subEntry)) {
                        // The parent row's target rule and seq are captured once, so each
                        // related-collection row is judged against them and named in messages as
                        // row and subrow.
                        String curRule = entryRow.getString("targetrule");
                        int rowSeq = entryRow.getInt("seq");
                        // Subrows with no othertargetentity are skipped entirely.
                        subEntry.forEach(x -> {
                            if (EmptyUtil.isNoEmpty(x.getDynamicObject("othertargetentity"))) {
                                if (x.getBoolean("isothermulamt") && EmptyUtil.isEmpty(x.getString("othermulamt_tag"))) {
                                    this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("请维护目标单关联采集-目标单多金额采集。" ,"RepeatCtrlRegistValidator_7", "tmc-fcs-business", new Object[0]));
                                }
                                String propField = x.getString("othertargetamtfield");
                                if (!x.getBoolean("isothermulamt")) {
                                    if (EmptyUtil.isEmpty(propField)) {
                                        this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("请维护目标单关联采集-目标单金额字段。" ,"RepeatCtrlRegistValidator_1", "tmc-fcs-business", new Object[0]));
                                        // Returning from the lambda only moves on to the next
                                        // subrow; the outer rows keep being checked.
                                        return;
                                    }

                                    String billEntity = x.getDynamicObject("othertargetentity").getString("number");
                                    MainEntityType mainType = EntityMetadataCache.getDataEntityType(billEntity);
                                    // Only the last path segment is looked up, so for
                                    // entryentity.amount the property searched is amount in the
                                    // related bill's metadata.
                                    String[] pLevel = propField.split("\\.");
                                    IDataEntityProperty property = mainType.findProperty(pLevel[pLevel.length - 1]);
                                    int subRowSeq = x.getInt("seq");
                                    // Any result that is not a DecimalProp, including null, fails
                                    // here, and the level check below is skipped.
                                    if (!(property instanceof DecimalProp)) {
                                        addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("请在第%1$s行采集规则的第%2$s行关联采集中选择正确的金额字段。" ,"RepeatCtrlRegistValidator_12", "tmc-fcs-business", new Object[0]), rowSeq, subRowSeq));
                                        return;
                                    }
                                    // A head field, whose parent entity has no parent, is valid
                                    // only with the Head rule, and a body field only with a rule
                                    // other than Head; either mismatch gives the same message.
                                    if (property.getParent().getParent() == null) {
                                        if (!"Head".equals(curRule)) {
                                            this.addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("采集规则的第%1$s行目标单采集规则和其目标单关联采集的第%2$s行金额字段不一致。" ,"RepeatCtrlRegistValidator_13", "tmc-fcs-business", new Object[0]), rowSeq, subRowSeq));
                                        }
                                    } else if ("Head".equals(curRule)) {
                                        this.addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("采集规则的第%1$s行目标单采集规则和其目标单关联采集的第%2$s行金额字段不一致。" ,"RepeatCtrlRegistValidator_13", "tmc-fcs-business", new Object[0]), rowSeq, subRowSeq));
                                    }
                                }
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * Checks one amount field of a collection-rule row against the bill named in the header
     * property entityProp. The field must resolve to a decimal property whose level agrees with
     * the rule in ruleProp; otherwise an error numbered by the row's seq is added.
     */
    private void checkIsRight(ExtendedDataEntity extendedDataEntity, DynamicObject entryRow, String ruleProp, String amtProp, String entityProp) {
        String propField = entryRow.getString(amtProp);
        DynamicObject dataEntity = extendedDataEntity.getDataEntity();
        String billEntity = dataEntity.getDynamicObject(entityProp).getString("number");
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(billEntity);
        String curRule = entryRow.getString(ruleProp);
        int index = entryRow.getInt("seq");
        // A blank field or rule is left to the required-field checks in validate, so nothing more
        // is reported here.
        if (EmptyUtil.isAnyoneEmpty(propField, curRule)) {
            return;
        }
        String[] pLevel = propField.split("\\.");
        IDataEntityProperty property = mainType.findProperty(pLevel[pLevel.length - 1]);
        // A null from findProperty also lands here, since null is never an instance of
        // DecimalProp.
        if (!(property instanceof DecimalProp)) {
            addErrorMessage(extendedDataEntity, ResManager.loadKDString("请正确选择采集规则的第%s行金额字段。" ,"RepeatCheckCtrlTabAmtEdit_3", "tmc-fcs-business", index));
            return;
        }
        // a property whose parent has no parent is a bill head field
        if (property.getParent().getParent() == null) {
            // For example, a header amount field with rule EntrySum is reported as inconsistent,
            // while the same field with rule Head passes.
            if (!"Head".equals(curRule)) {
                this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("第%s行采集规则的金额字段与采集规则不一致。" ,"RepeatCtrlRegistValidator_11", "tmc-fcs-business", index));
            }
        } else if ("Head".equals(curRule)) {
            // A body field paired with the Head rule is the opposite mismatch and gets the same
            // message.
            this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("第%s行采集规则的金额字段与采集规则不一致。" ,"RepeatCtrlRegistValidator_11", "tmc-fcs-business", index));
        }
    }
}
