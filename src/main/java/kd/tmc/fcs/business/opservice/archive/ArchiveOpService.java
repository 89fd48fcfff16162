/*
 * Runs archiving for the selected archive-setting records and records an operation error for every
 * result that does not come back successful. getSelector adds the archive fields to the properties
 * loaded for each setting. process sends all settings to the archive service through runService.
 * It then matches each failed result back to its setting by primary key and stores the error in an
 * instance list. onReturnOperation copies that list into the operation result, so it only reports
 * errors if process ran first on the same instance.
 */
package kd.tmc.fcs.business.opservice.archive;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.IOperationResult;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDException;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.constant.RpcResultStatusCode;
import kd.tmc.fcs.mservice.archive.ArchiveResult;
import kd.tmc.fcs.mservice.archive.IArchiveService;

public class ArchiveOpService extends AbstractTmcBizOppService {
	
	/**
	 * Shared between process and onReturnOperation. Nothing here clears it, so errors from
	 * repeated process calls on one instance accumulate.
	 */
	private List<OperateErrorInfo> errorInfoList = new ArrayList<>();

	@Override
	public List<String> getSelector() {
		List<String> selectors = super.getSelector();
		selectors.add("srctype");
		selectors.add("archivetype");
		selectors.add("timeprop");
		selectors.add("day");
		selectors.add("livetime");
		selectors.add("archivefilter");
		selectors.add("archivefilter_TAG");
		selectors.add("filtergridap");
		selectors.add("archiveliveday");
		selectors.add("archivemincnt");
		selectors.add("archivedel");
		selectors.add("onlydelete");
		return selectors;
	}

	public void process(DynamicObject[] settings) throws KDException {
        List<ArchiveResult> archiveResultList = runService(settings);
        // Collectors.toMap keys each setting by its primary key. Two settings with the same key
        // would make it throw IllegalStateException.
        Map<Object, DynamicObject> idToObjMap = Arrays.stream(settings).collect(Collectors.toMap(DataEntityBase::getPkValue, Function.identity()));
        
        for(ArchiveResult result : archiveResultList) {
        	
        	if(result.getStatusCode() != RpcResultStatusCode.SUCCESS) {
        		Long settingId = result.getArchiveSettingId();
        		// The result carries only the setting id, so the map is how the setting's record
        		// is recovered to name the error.
        		DynamicObject setting = idToObjMap.get(settingId);
        		OperateErrorInfo operateErrorInfo = new OperateErrorInfo("", ErrorLevel.Error, setting.getPkValue(), setting.getDynamicObjectType().getName());
        		// The message is prefixed with the setting's number, for example "A001:" followed
        		// by the service's message.
        		operateErrorInfo.setMessage(setting.get("number") +":"+ result.getMessage());
        		errorInfoList.add(operateErrorInfo);
        	}
        	
        }
		
	  }
		
	public void onReturnOperation(IOperationResult result) {
		for(OperateErrorInfo operateErrorInfo : errorInfoList) {
			result.addErrorInfo(operateErrorInfo);
		}
		
	}
	
	/**
	 * Protected so the service call can be replaced. A new service instance is created for each
	 * call, and all settings go in one list.
	 */
	protected List<ArchiveResult> runService(DynamicObject[] settings) {
        IArchiveService service = IArchiveService.create();
        return service.archive(Arrays.asList(settings));
    }
}
