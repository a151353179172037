/*
 * Checks the asset policy entries of a depreciation-system bill against the enabled asset
 * categories of its creating org. validate stops at the first failing stage. First it rejects any
 * entry without a category, then duplicate category numbers. Only after that does it query the
 * org's enabled categories. It marks those whose number appears in the entries, links the nodes
 * into trees by parent id and runs each remaining node's validate. The node list is changed in
 * place while the trees are built, so the final error scan sees only nodes left at top level, each
 * unchecked one giving a "please select" message.
 */
package kd.fi.fa.opplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.property.BasedataProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

public class AssetCategoryValidator {
	private static final Log log =LogFactory.getLog(AssetCategoryValidator.class);

	/**
	 * Property names that existDiffer compares between two category objects.
	 */
	private static final String[] INCLUDEPROPS = { "assetcat", "depreeffect", "depretime", "decpolicy", "nodepre" };

	/**
	 * 校验分录中的资产类别：必须录入、不能重复，并与创建组织下启用的资产类别比对
	 * 
	 * @param depreSystemObj 含资产政策分录的单据
	 * @return 错误信息列表
	 */
	public String[] validate(DynamicObject depreSystemObj) {
		DynamicObjectCollection depreSystemAssetpolicy_entryCollection = depreSystemObj
				.getDynamicObjectCollection("assetpolicy_entry");
		// True when at least one entry has no category. It must be caught here, because the number
		// mapping below calls getString on the category and would fail on null.
		boolean anyWithoutCat = depreSystemAssetpolicy_entryCollection.stream().
				anyMatch(v -> v.getDynamicObject("assetcat") == null);
		if (anyWithoutCat) {
			return new String[] { ResManager.loadKDString("请录入“资产类别”。", "AssetCategoryValidator_0", "fi-fa-opplugin", new Object[0])};
		}
		Set<String> assetCatNumbers = depreSystemAssetpolicy_entryCollection.stream()
				.map(v -> v.getDynamicObject("assetcat").getString("number")).collect(Collectors.toSet());
		long createOrgId = depreSystemObj.getLong("createorg_id");
		// 录入本单据中重复的资产类别
		Map<String, List<String>> assetCatNumMap = depreSystemAssetpolicy_entryCollection.stream()
				.map(v -> v.getDynamicObject("assetcat").getString("number"))
				.collect(Collectors.groupingBy(v -> v));
		// Example: entries numbered A, B, A group to {A:[A,A], B:[B]}, so only A is collected and
		// the message shows the set as [A].
		Set<String> existAssetNum = new HashSet<>(assetCatNumMap.size());
		for (Map.Entry<String, List<String>> entry : assetCatNumMap.entrySet()) {
			if (entry.getValue().size() > 1)
				existAssetNum.add(entry.getKey());
		}
		// A duplicate error returns alone, before any query or tree check.
		if (!existAssetNum.isEmpty())
			return new String[] { String.format(ResManager.loadKDString("存在重复的资产类别编码：%s。", "AssetCategoryValidator_1", "fi-fa-opplugin", new Object[0]),
					existAssetNum) };

		log.info("AssetCategoryValidator createorg_id is " + createOrgId);
		List<AssetCatNode> nodeLst = queryAllCategory(createOrgId);
		validateAssetCat(assetCatNumbers, nodeLst);
		List<String> errMsgLst = new ArrayList<>();
		// After buildRelationship only roots and nodes whose parent was not returned by the query
		// remain here. Child nodes are therefore not reported directly.
		for (AssetCatNode node : nodeLst) {
			if (!node.checked) {
				errMsgLst.add(String.format(ResManager.loadKDString("请选择资产类别“%s”。", "AssetCategoryValidator_2", "fi-fa-opplugin", new Object[0]),node.number));
			}
		}
		return errMsgLst.toArray(new String[0]);
	}
	
	/**
	 * Returns true at the first listed property that differs, and false if none differs. A
	 * property whose new value is null is skipped. Base-data properties are compared by their
	 * "number" and others by their string value.
	 */
	private boolean existDiffer(DynamicObject assetcat,DynamicObject newAssetcat) {
		List<IDataEntityProperty> properties = assetcat.getDataEntityType().getProperties().stream().
				filter(v -> Arrays.asList(INCLUDEPROPS).contains(v.getName()))
		.collect(Collectors.toList());
		for(IDataEntityProperty property : properties) {
			String propertyName = property.getName();
		    if(newAssetcat.get(propertyName) == null) continue;
			if(property instanceof BasedataProp) {
				String newCatNum = newAssetcat.getDynamicObject(propertyName).getString("number");
				String number = assetcat.getDynamicObject(propertyName).getString("number");
				if(!number.equals(newCatNum)) return true;
			}else {
				if(!assetcat.getString(propertyName).equals(newAssetcat.getString(propertyName)))return true;
			}
		}
		return false;
	}

	/**
	 * 标记已选的资产类别节点，构建类别树后逐个校验节点
	 * 
	 * @param assetCatNumbers 资产类别编码列表
	 * @param nodeLst         资产类别节点列表，构建后只保留根节点
	 * 
	 */
	protected void validateAssetCat(Set<String> assetCatNumbers, List<AssetCatNode> nodeLst) {
		// Marking has to come first, because building the tree removes child nodes from nodeLst
		// and they could no longer be matched.
		checkCatNodes(assetCatNumbers, nodeLst);
		buildRelationship(nodeLst);
		nodeLst.forEach(AssetCatNode::validate);
	}

	protected void buildRelationship(List<AssetCatNode> nodeLst) {
		// Nodes with parentId 0 are roots. A node whose parent is absent from the list is neither
		// a root nor anyone's child, so it stays unattached in the list.
		List<AssetCatNode> root = nodeLst.stream().filter(v -> v.parentId == 0).collect(Collectors.toList());
		buildTree(nodeLst, root);
	}

	private void buildTree(List<AssetCatNode> nodeLst, List<AssetCatNode> rootLst) {
		for (AssetCatNode root : rootLst) {
			// Each pass scans the whole remaining list for direct children, removes them and
			// recurses into them before attaching them. Example: nodes 1 (parent 0), 2 (parent 1)
			// and 3 (parent 2) end as the list [1], with 1→2→3 linked.
			List<AssetCatNode> childNodeLst = nodeLst.stream().filter(v -> v.parentId == root.id)
					.collect(Collectors.toList());
			nodeLst.removeAll(childNodeLst);
			buildTree(nodeLst, childNodeLst);
			root.addChildren(childNodeLst);
		}
	}

	/**
	 * 更新资产类别节点校验状态
	 * 
	 * @param assetCatNumbers 资产类别编码列表
	 * @param nodeLst         资产类别节点列表
	 */
	protected void checkCatNodes(Set<String> assetCatNumbers, List<AssetCatNode> nodeLst) {
		// Matching is by exact category number. Entries whose number is not among the enabled
		// categories mark nothing.
		nodeLst.stream().filter(v -> assetCatNumbers.contains(v.number)).forEach(v -> v.check());
	}

	/**
	 * 获得某个组织下所有的启用的资产类别
	 * 
	 * @param createOrgId 组织id
	 * @return 资产类别节点列表
	 */
	private List<AssetCatNode> queryAllCategory(long createOrgId) {
		QFilter enableTrue = new QFilter("enable", "=", true);
		// Limits the query to fa_assetcategory records visible to the creating org under the
		// base-data control rules. Combined with the enable filter, disabled categories never
		// become nodes.
		QFilter createOrgF = BaseDataServiceHelper.getBaseDataFilter("fa_assetcategory", createOrgId);
		DynamicObjectCollection assetcategorys = QueryServiceHelper.query("fa_assetcategory", "id,parent,number",
				new QFilter[] { enableTrue, createOrgF });
		List<AssetCatNode> nodeLst = new ArrayList<>();
		for (DynamicObject assetcategory : assetcategorys) {
			long fid = assetcategory.getLong("id");
			long fParentId = assetcategory.getLong("parent");
			String fnumber = assetcategory.getString("number");
			nodeLst.add(new AssetCatNode(fid, fParentId, fnumber));
		}
		return nodeLst;
	}

}
