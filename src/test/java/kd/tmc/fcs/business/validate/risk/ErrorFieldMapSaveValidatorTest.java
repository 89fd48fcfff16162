/*
 * Checks the error field map save validator. When beforeculling is on, the record must have a
 * feature culling reference or at least one scene culling row, otherwise the single message MSG is
 * expected. With the flag off, nothing is required.
 */
package kd.tmc.fcs.business.validate.risk;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

class ErrorFieldMapSaveValidatorTest {

    private static final String MSG = "当“异常数据入库前是否需要剔除”为是，“异常数据特征剔除配置”和“异常数据场景剔除配置”至少维护一条。";

    private static DynamicObject map(boolean culling) {
        DynamicObject d = TmcDataServiceHelper.newDynamicObject("efm_t_errfieldmap");
        d.set("beforeculling", culling);
        return d;
    }

    private static List<String> run(DynamicObject d) {
        ErrorFieldMapSaveValidator v = new ErrorFieldMapSaveValidator();
        ExtendedDataEntity e = new ExtendedDataEntity(d);
        v.validate(new ExtendedDataEntity[]{e});
        return v.getErrorMessages().getOrDefault(e, List.of());
    }

    @Test
    void cullingNeedsFeatureOrSceneConfig() {
        DynamicObject ok = map(true);
        // One feature reference alone is enough.
        ok.set("featureculling", TmcDataServiceHelper.newDynamicObject("efm_t_feature"));
        assertEquals(List.of(), run(ok));
        // Culling on with neither setting gives exactly one message.
        assertEquals(List.of(MSG), run(map(true)));
    }

    @Test
    void sceneConfigAloneOrFlagOffPasses() {
        DynamicObject scene = map(true);
        // One scene row counts even with no fields set on it.
        scene.getDynamicObjectCollection("sceneculling").addNew();
        assertEquals(List.of(), run(scene));
        // With the flag off, a record with neither setting passes.
        assertEquals(List.of(), run(map(false)));
    }
}
